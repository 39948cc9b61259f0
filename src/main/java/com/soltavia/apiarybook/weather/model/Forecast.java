/*
 * Gson target for the daily forecast answer, filled by field name: a list of Day entries, each
 * with a timestamp, the day's low and high, and the sky conditions.
 */
package com.soltavia.apiarybook.weather.model;

import java.util.List;

/**
 * Answer of data/2.5/forecast/daily: one entry a day, starting today.
 */
public class Forecast {

    private List<Day> list;

    public List<Day> getList() {
        return list;
    }

    public static class Day {
        /** Seconds since 1970 (UTC). */
        private long dt;
        private Temp temp;
        private List<WeatherCondition> weather;

        /**
         * Multiply by 1000 before handing it to an API that takes milliseconds, such as
         * java.util.Date.
         */
        public long getDt() {
            return dt;
        }

        public Temp getTemp() {
            return temp;
        }

        public List<WeatherCondition> getWeather() {
            return weather;
        }
    }

    public static class Temp {
        private double min;
        /**
         * Same unit as the temperatures of CurrentWeather: whatever unit the query asked for.
         */
        private double max;

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }
}
