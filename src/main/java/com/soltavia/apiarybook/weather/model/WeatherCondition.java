package com.soltavia.apiarybook.weather.model;

/**
 * One entry of the "weather" array of the weather endpoints: the sky in words.
 */
public class WeatherCondition {

    private String description;

    public String getDescription() {
        return description;
    }
}
