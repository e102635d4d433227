package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class FontUtil {

    /**
     * The widget ships no font of its own.
     */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }
}
