/*
 * Answers every call, whatever its method, argument or extras, with a Bundle holding the parsed
 * weather and daily forecast under WeatherDataManager.KEY_WEATHER and the unit under KEY_CONFIG,
 * and opens the background read-only for any uri and mode; an unreadable file or missing key fails
 * call with IllegalStateException and openFile with FileNotFoundException.
 */
package com.brinedor.temperature.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another app that is not
 * rebuilt: its provider serves the weather, the temperature unit and the widget background that
 * the JSON file named by the system property "weather.json" (by default stubs/weather.json) holds,
 * read anew at each request. The background path is relative to that file.
 */
public class WeatherProvider extends ContentProvider {

    private static File jsonFile() {
        return new File(System.getProperty("weather.json", "stubs/weather.json"));
    }

    private static JSONObject readJson() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(jsonFile().toPath()), "UTF-8"));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            JSONObject json = readJson();
            List<WeatherDailyInfo> days = new ArrayList<>();
            JSONArray daily = json.getJSONArray("daily");
            for (int i = 0; i < daily.length(); i++) {
                JSONObject day = daily.getJSONObject(i);
                days.add(new WeatherDailyInfo(day.getLong("dt"), day.getDouble("max"), day.getDouble("min"),
                        day.getInt("icon")));
            }
            WeatherModel weather = new WeatherModel(json.getString("city"), json.getString("description"),
                    json.getDouble("temp"), json.getInt("icon"));
            Bundle bundle = new Bundle();
            bundle.putParcelable(WeatherDataManager.KEY_WEATHER,
                    new WeatherSetModel(weather, new WeatherDailyModel(days)));
            bundle.putSerializable(WeatherDataManager.KEY_CONFIG, new WeatherConfig(json.getInt("unit")));
            return bundle;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            return ParcelFileDescriptor.open(new File(jsonFile().getAbsoluteFile().getParentFile(),
                    readJson().getString("background")), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException | JSONException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
