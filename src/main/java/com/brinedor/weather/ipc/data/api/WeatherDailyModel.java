/*
 * Holds the forecast as a list of days, each with its time, its Celsius high and low and an icon
 * id, and derives Fahrenheit values on request. Both classes are Serializable, and that is how
 * WeatherSetModel carries them through a parcel.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Daily forecast, today first; temperatures are held in Celsius.
 */
public class WeatherDailyModel implements Serializable {

    private final ArrayList<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        // Copying into an ArrayList gives the field a Serializable type whatever list the caller
        // passes; a null list throws here.
        this.weathers = new ArrayList<>(weathers);
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {

        /**
         * Seconds since the epoch.
         */
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Computed in double arithmetic, so a 21.7 high gives 21.7*9/5+32 = 71.06.
         */
        public double getTempMaxFah() {
            return tempMax * 9 / 5 + 32;
        }

        public double getTempMinFah() {
            return tempMin * 9 / 5 + 32;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
