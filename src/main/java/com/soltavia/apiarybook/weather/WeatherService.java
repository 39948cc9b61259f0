/*
 * Fetches the current weather for an apiary through Retrofit and reports the outcome by local
 * broadcast instead of a return value. fetchWeather checks the network, builds the query with
 * buildQuery, enqueues a call made by createApi and, once the answer arrives, formats it with
 * describe and hands it to broadcast. The static latestCall is shared by every instance, so only
 * the request started last may broadcast; callbacks of older calls return without effect. Every
 * failure path broadcasts with info true and a string resource as the text.
 */
package com.soltavia.apiarybook.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.util.DecimalFormatter;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.weather.model.CurrentWeather;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Asks the weather service for the current weather at an apiary. The answer is broadcast locally
 * as "WEATHER_DATA": extra "data" holds the weather as one line of text or, when extra "info" is
 * true, a message for the user instead.
 */
public class WeatherService {

    private final Context context;
    private static Call<CurrentWeather> latestCall;

    public WeatherService(Context context) {
        this.context = context;
    }

    /**
     * The option "location" asks by the apiary's coordinates, "address" by its address. The unit
     * is "metric" or "imperial".
     */
    public void fetchWeather(String option, String address, String latitude, String longitude, final String unit) {
        // Cleared before the checks so that a request still pending from an earlier call stays
        // ignored even when this one stops at the network or location check.
        latestCall = null;
        if (!NetworkUtils.isNetworkAvailable(context)) {
            broadcast(true, context.getString(R.string.connection_error));
            return;
        }
        Map<String, String> query = buildQuery(option, address, latitude, longitude, unit);
        if (query == null) {
            broadcast(true, context.getString(R.string.weather_no_location));
            return;
        }
        // Stored before enqueue so that both callbacks can compare their call against it.
        latestCall = createApi().getWeather(query);
        latestCall.enqueue(new Callback<CurrentWeather>() {
            @Override
            public void onResponse(Call<CurrentWeather> call, Response<CurrentWeather> response) {
                // A call that is no longer latestCall belongs to a superseded request, so its
                // answer is dropped.
                if (call != latestCall) {
                    return;
                }
                // A successful status with no body is reported as an error as well.
                if (response.isSuccessful() && response.body() != null) {
                    broadcast(false, describe(response.body(), unit));
                } else {
                    broadcast(true, context.getString(R.string.weather_error));
                }
            }

            @Override
            public void onFailure(Call<CurrentWeather> call, Throwable t) {
                if (call != latestCall) {
                    return;
                }
                broadcast(true, context.getString(R.string.weather_error));
            }
        });
    }

    /**
     * The query of both weather endpoints, or null when the apiary lacks what the option asks by.
     */
    public static Map<String, String> buildQuery(String option, String address, String latitude, String longitude, String unit) {
        Map<String, String> query = new HashMap<>();
        // Any option other than "location", null included, takes the address branch. For
        // "location" with latitude "48.1", longitude "11.5" and unit "metric" the map is lat=48.1,
        // lon=11.5, units=metric.
        if (TextUtils.equals(option, "location")) {
            if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
                return null;
            }
            query.put("lat", latitude);
            query.put("lon", longitude);
        } else {
            if (TextUtils.isEmpty(address)) {
                return null;
            }
            query.put("q", address);
        }
        query.put("units", unit);
        return query;
    }

    /**
     * Builds a new Retrofit instance and ApiService on each call; Gson maps the JSON answer onto
     * the model classes by field name.
     */
    public static ApiService createApi() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://api.weather.example/");
        builder.addConverterFactory(GsonConverterFactory.create());
        return builder.build().create(ApiService.class);
    }

    /**
     * For example "clear sky, 21.5 °C, humidity 40%, wind 3.2 m/s".
     */
    private String describe(CurrentWeather weather, String unit) {
        // Any unit but "imperial" picks the metric labels; the numbers already come from the
        // server in the unit that was asked for.
        boolean imperial = TextUtils.equals(unit, "imperial");
        // Only the first condition's description is used; a missing or empty list leaves the sky
        // blank.
        String sky = weather.getWeather() == null || weather.getWeather().isEmpty() ? ""
                : weather.getWeather().get(0).getDescription();
        // Temperature 21.5 and wind 3.2 go through DecimalFormatter as "21.5" and "3.2", while
        // humidity is passed as a whole number.
        return context.getString(R.string.weather_current, sky,
                DecimalFormatter.format(weather.getMain().getTemp()),
                context.getString(imperial ? R.string.weather_degrees_imperial : R.string.weather_degrees_metric),
                weather.getMain().getHumidity(),
                DecimalFormatter.format(weather.getWind().getSpeed()),
                context.getString(imperial ? R.string.weather_speed_imperial : R.string.weather_speed_metric));
    }

    private void broadcast(boolean info, String data) {
        // Receivers register for this action with LocalBroadcastManager, so the intent never
        // leaves the app process.
        Intent intent = new Intent("WEATHER_DATA");
        intent.putExtra("info", info);
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
