/*
 * Gson target for the current-weather answer, filled by field name because no field carries
 * SerializedName; the nested Main and Wind hold the numbers that WeatherService formats.
 */
package com.soltavia.apiarybook.weather.model;

import java.util.List;

/**
 * Answer of data/2.5/weather. Temperatures and wind speed come in the units asked for.
 */
public class CurrentWeather {

    /**
     * WeatherService reads only the description of the first entry.
     */
    private List<WeatherCondition> weather;
    private Main main;
    private Wind wind;

    public List<WeatherCondition> getWeather() {
        return weather;
    }

    public Main getMain() {
        return main;
    }

    public Wind getWind() {
        return wind;
    }

    public static class Main {
        /**
         * Primitive fields stay 0 when their key is missing from the JSON.
         */
        private double temp;
        private int humidity;

        public double getTemp() {
            return temp;
        }

        public int getHumidity() {
            return humidity;
        }
    }

    public static class Wind {
        private double speed;

        public double getSpeed() {
            return speed;
        }
    }
}
