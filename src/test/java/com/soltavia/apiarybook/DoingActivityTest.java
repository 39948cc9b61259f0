/*
 * Checks that the doing screen shares the chosen activity and the typed description through a
 * chooser, under the "doing" subject.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoingActivityTest {

    @Test
    public void sharesWhatTheBeekeeperIsDoing() {
        AppHost host = AppHost.open(DoingActivity.class);
        Spinner activity = host.view("doing_activity");
        // Position 1 is chosen; the expected text is that item's text, a space and the
        // description.
        activity.setSelection(1);
        host.type("doing_description", "in the south apiary").click("doing_button_share");
        Intent share = host.sent().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppHost.app().getString(R.string.doing), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getItemAtPosition(1) + " in the south apiary", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
