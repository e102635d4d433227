/*
 * Carries the current city, description, Celsius temperature and icon id, and converts the
 * temperature to Fahrenheit on request; being Serializable lets WeatherSetModel parcel it.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * Current weather; temperatures are held in Celsius.
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final double currentTemp;
    private final int weatherIconID;

    public WeatherModel(String city, String weatherDesc, double currentTemp, int weatherIconID) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.currentTemp = currentTemp;
        this.weatherIconID = weatherIconID;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        // Worked example: -3.6 gives -32.4/5 = -6.48, plus 32 = 25.52.
        return currentTemp * 9 / 5 + 32;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }
}
