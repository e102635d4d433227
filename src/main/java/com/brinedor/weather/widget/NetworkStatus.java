/*
 * Says whether the device is online from the active network, reading the context App stores in
 * onCreate, so that must have run first.
 */
package com.brinedor.weather.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

    /**
     * Whether the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
