/*
 * Opens the weather screen for the current apiary and checks the current conditions and the
 * seven-day forecast as the location option and the unit change. The weather arrives after the
 * screen opens, so each check first waits with host.waitFor until the line that current() reads,
 * or the forecast list, is in the expected form.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    private static String current(AppHost host) {
        return host.<TextView>view("weather_current").getText().toString();
    }

    @Test
    public void showsTheWeatherAtTheApiaryByTheChosenPlaceAndUnit() {
        AppHost.backend();
        Apiary apiary = MainActivityTest.addApiary("Hill");
        // The coordinates are not numbers, so the first request cannot be placed.
        apiary.setLatitude("north");
        apiary.setLongitude("east");
        Records.db(d -> d.updateApiary(apiary));
        AppHost host = AppHost.open(WeatherActivity.class);
        assertTrue(host.screenText().contains("Hill"));
        // asked by its coordinates first, which the weather service cannot place
        host.waitFor(() -> !current(host).startsWith("Loading"));
        assertEquals("The weather could not be loaded", current(host));

        // Choosing and confirming location option 1 reloads the weather; a metric answer ends in
        // m/s.
        Records.confirm(Records.pick(host.menu("action_weather_option"), 1));
        host.waitFor(() -> current(host).endsWith("m/s") && host.<ListView>view("weather_forecast").getCount() == 7);
        assertTrue(current(host), current(host).matches(".+, -?[0-9.]+ °C, humidity \\d+%, wind [0-9.]+ m/s"));
        ListAdapter days = host.<ListView>view("weather_forecast").getAdapter();
        assertEquals(7, days.getCount());
        // Each day reads as a weekday, a dd/MM/yyyy date and the conditions, followed by a
        // temperature range.
        assertTrue(days.getItem(0).toString(), days.getItem(0).toString().matches("\\w+ \\d\\d/\\d\\d/\\d{4}: .+, -?[0-9.]+ - -?[0-9.]+ °C"));

        // Unit option 1 switches to Fahrenheit and miles per hour, and the forecast reloads in
        // that unit.
        Records.confirm(Records.pick(host.menu("action_weather_unit"), 1));
        host.waitFor(() -> current(host).endsWith("mph") && host.<ListView>view("weather_forecast").getCount() == 7);
        assertTrue(current(host), current(host).matches(".+ °F, humidity \\d+%, wind [0-9.]+ mph"));
        assertTrue(host.<ListView>view("weather_forecast").getAdapter().getItem(6).toString().endsWith(" °F"));
    }

    @Test
    public void aUnitChosenWhileTheForecastLoadsShowsTheWeekOnceInThatUnit() {
        AppHost.backend();
        MainActivityTest.addApiary("Hill");
        AppPreferences settings = new AppPreferences(AppHost.app());
        // The address option is stored before the screen opens, so the first request uses it.
        settings.setWeatherOption("address");
        AppHost host = AppHost.open(WeatherActivity.class);
        // the unit dialog stores the choice and tells the screen; here twice before an answer comes
        WeatherActivity screen = (WeatherActivity) host.top();
        settings.setWeatherUnit("metric");
        screen.onWeatherUnitSet();
        settings.setWeatherUnit("imperial");
        screen.onWeatherUnitSet();
        host.waitFor(() -> host.<ListView>view("weather_forecast").getCount() > 7);
        ListAdapter days = host.<ListView>view("weather_forecast").getAdapter();
        // Two unit changes before any answer still leave exactly one week of seven days, all in
        // the unit chosen last.
        assertEquals(7, days.getCount());
        assertTrue(days.getItem(0).toString(), days.getItem(0).toString().endsWith(" °F"));
    }
}
