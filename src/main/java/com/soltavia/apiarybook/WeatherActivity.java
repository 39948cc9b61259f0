/*
 * Shows the current apiary's name, its current weather and a daily forecast, and loads both again
 * whenever the option or unit dialog reports a change. onCreate reads the apiary from the
 * database, registers weatherReceiver and calls loadWeather. loadWeather starts WeatherService for
 * the current weather, whose text arrives through the local "WEATHER_DATA" broadcast, and enqueues
 * its own forecast request, whose days fill forecastAdapter. forecastCall marks the one request
 * whose answer is still wanted, so answers to an earlier load are dropped. The receiver stays
 * registered from onCreate until onDestroy.
 */
package com.soltavia.apiarybook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.WeatherOptionDialog;
import com.soltavia.apiarybook.dialog.WeatherUnitDialog;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DecimalFormatter;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.weather.WeatherService;
import com.soltavia.apiarybook.weather.model.Forecast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The weather at the current apiary: now, and a forecast for the coming week. Where it is asked
 * for (the apiary's position or its address) and the units come from the weather options.
 */
public class WeatherActivity extends AppCompatActivity
        implements WeatherOptionDialog.OnWeatherOptionSetListener, WeatherUnitDialog.OnWeatherUnitSetListener {

    private AppPreferences settings;
    private Apiary apiary;
    private TextView currentText;
    private ArrayAdapter<String> forecastAdapter;
    /**
     * Set by loadWeather and compared by identity in the callbacks; null while no forecast answer
     * is wanted.
     */
    private Call<Forecast> forecastCall;

    /**
     * The current weather comes through WeatherService's broadcast, a message in its place.
     */
    private final BroadcastReceiver weatherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any local broadcast with this action lands here, even one from an earlier load; its
            // "data" extra replaces the loading message.
            currentText.setText(intent.getStringExtra("data"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settings = new AppPreferences(this);
        // The apiary can be null; the title then stays blank and loadWeather passes a null address
        // and null coordinates.
        apiary = loadApiary(settings.getCurrentApiaryId());

        TextView apiaryText = findViewById(R.id.weather_apiary);
        apiaryText.setText(apiary != null ? apiary.getApiary() : "");
        currentText = findViewById(R.id.weather_current);
        forecastAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView forecastList = findViewById(R.id.weather_forecast);
        forecastList.setAdapter(forecastAdapter);

        // Registered for the whole life of the screen: a missing network is broadcast at once.
        LocalBroadcastManager.getInstance(this).registerReceiver(weatherReceiver, new IntentFilter("WEATHER_DATA"));
        // Called after registering, so a broadcast sent while fetchWeather runs already has a
        // receiver.
        loadWeather();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so later broadcasts no longer reach this
        // screen's views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(weatherReceiver);
        super.onDestroy();
    }

    private Apiary loadApiary(String apiaryId) {
        // A connection is opened and closed for this one lookup; the screen copes with a null
        // apiary.
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Apiary apiary = db.findApiary(apiaryId);
        db.close();
        return apiary;
    }

    private void loadWeather() {
        String address = apiary != null ? apiary.getAddress() : null;
        String latitude = apiary != null ? apiary.getLatitude() : null;
        String longitude = apiary != null ? apiary.getLongitude() : null;
        String option = settings.getWeatherOption();
        final String unit = settings.getWeatherUnit();

        // Reset before any request starts, so a reload from a dialog never shows the old forecast
        // beside the new settings.
        currentText.setText(R.string.weather_loading);
        forecastAdapter.clear();
        // Cleared first, so callbacks from an earlier request are ignored even when this load
        // returns below without making a new one.
        forecastCall = null;
        new WeatherService(this).fetchWeather(option, address, latitude, longitude, unit);

        // WeatherService has already said why when there is no network or no place to ask for.
        Map<String, String> query = WeatherService.buildQuery(option, address, latitude, longitude, unit);
        if (query == null || !NetworkUtils.isNetworkAvailable(this)) {
            return;
        }
        // The same query as the current weather, with a count of seven so the list covers the
        // coming week.
        query.put("cnt", "7");
        forecastCall = WeatherService.createApi().getForecast(query);
        forecastCall.enqueue(new Callback<Forecast>() {
            @Override
            public void onResponse(Call<Forecast> call, Response<Forecast> response) {
                // A later loadWeather has replaced forecastCall, so this answer belongs to old
                // settings and is dropped.
                if (call != forecastCall) {
                    return;
                }
                // An unsuccessful response or an empty body leaves the list empty with no error
                // row; only onFailure adds one.
                if (response.isSuccessful() && response.body() != null && response.body().getList() != null) {
                    for (Forecast.Day day : response.body().getList()) {
                        forecastAdapter.add(describeDay(day, unit));
                    }
                }
            }

            @Override
            public void onFailure(Call<Forecast> call, Throwable t) {
                if (call != forecastCall) {
                    return;
                }
                forecastAdapter.add(getString(R.string.weather_error));
            }
        });
    }

    /**
     * For example "Mon 03/06/2024: light rain, 12 - 19 °C".
     */
    private String describeDay(Forecast.Day day, String unit) {
        // getDt is in seconds and Date takes milliseconds, so a dt of 86400 becomes 86400000.
        String date = new SimpleDateFormat("EEE dd/MM/yyyy", Locale.getDefault()).format(new Date(day.getDt() * 1000L));
        // Only the first weather entry's description is shown; a missing or empty list gives an
        // empty text.
        String sky = day.getWeather() == null || day.getWeather().isEmpty() ? "" : day.getWeather().get(0).getDescription();
        // Only the exact value "imperial" picks the imperial degree string; any other unit, null
        // included, shows metric.
        String degrees = getString(TextUtils.equals(unit, "imperial") ? R.string.weather_degrees_imperial : R.string.weather_degrees_metric);
        return getString(R.string.weather_day, date, sky,
                DecimalFormatter.format(day.getTemp().getMin()), DecimalFormatter.format(day.getTemp().getMax()), degrees);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_weather_option) {
            new WeatherOptionDialog().show(getSupportFragmentManager(), "WeatherOptionDialogFragment");
            return true;
        }
        if (id == R.id.action_weather_unit) {
            new WeatherUnitDialog().show(getSupportFragmentManager(), "WeatherUnitDialogFragment");
            return true;
        }
        // The up arrow closes this screen rather than navigating to a parent screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWeatherOptionSet() {
        // Both listener methods just rerun loadWeather, which reads the option and unit from
        // settings again.
        loadWeather();
    }

    @Override
    public void onWeatherUnitSet() {
        loadWeather();
    }
}
