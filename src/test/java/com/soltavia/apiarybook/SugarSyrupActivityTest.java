/*
 * calculate() fills both tabs with 10 hives and 2 per hive, picks ratio position 2 on the second
 * tab, runs both calculations and joins the seven result fields in a fixed order. The first test
 * compares those results in the metric system and then in imperial after switching through the
 * menu, and the second checks the text of the share intent.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.soltavia.apiarybook.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SugarSyrupActivityTest {

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    private static String calculate(AppHost host) {
        host.type("sugarsyrup_numberhives", "10").type("sugarsyrup_sugarhive", "2").click("sugarsyrup_calculate_total");
        host.type("sugarsyrup2_hives", "10").type("sugarsyrup2_sugarhive", "2");
        Records.choose(host, "sugarsyrup2_ratio", 2).click("sugarsyrup2_calculate");
        return String.join(" ", text(host, "sugarsyrup_total"), text(host, "sugarsyrup_sugar"), text(host, "sugarsyrup_water"),
                text(host, "sugarsyrup2_total"), text(host, "sugarsyrup2_sugarsyruphive"), text(host, "sugarsyrup2_sugar"),
                text(host, "sugarsyrup2_water"));
    }

    @Test
    public void calculatesSugarAndWaterInTheChosenMeasurementSystem() {
        AppHost host = AppHost.open(SugarSyrupActivity.class).click("sugarsyrup_calculate_total");
        // Calculating with empty fields is refused with a toast.
        assertEquals("Please enter valid numbers", AppHost.toast());
        assertEquals("20 12.5 12.5 22 2.2 20 10", calculate(host));
        host.<TabLayout>view("sugar_syrup_tabs").getTabAt(1).select();
        // Selecting the second tab hides the first tab's info view.
        assertEquals(android.view.View.GONE, host.view("sugar_syrup_info_1").getVisibility());

        Records.pick(host.menu("action_measurement_system"), 1);
        // Switching the system asks for confirmation; only after the positive button is the
        // preference imperial.
        Records.confirm(host);
        assertEquals("imperial", new AppPreferences(AppHost.app()).getMeasurementSystem());
        assertEquals("Gallons", String.valueOf(host.<TextInputLayout>view("sugarsyrup_total_layout").getHint()));
        assertEquals("Sugar (lb) to water (gal)", text(host, "sugarsyrup_ratio_info"));
        // Same inputs as the metric run: the first tab's sugar and water and the second tab's
        // total and per-hive values change, while sugar 20 and water 10 stay the same.
        assertEquals("20 15.53 15.53 15.75 1.57 20 10", calculate(host));
    }

    @Test
    public void sharesTheCalculator() {
        AppHost host = AppHost.open(SugarSyrupActivity.class).menu("action_share");
        // The share dialog's more-options entry sends a chooser whose wrapped intent in
        // EXTRA_INTENT carries the subject and text.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_more_options).performClick();
        Intent shared = host.settle().sent().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sugar syrup", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Work out how much sugar"));
    }
}
