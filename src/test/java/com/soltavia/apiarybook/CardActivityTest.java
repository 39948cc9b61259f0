/*
 * Tests the owner's card screen: it shows the owner name stored with an apiary, and the share
 * action writes the card as a JPEG into the app cache and offers it through the app's
 * FileProvider.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    @Test
    public void showsTheOwnersCardAndSharesItAsAnImage() {
        DashboardFragmentTest.apiary("Hill", "Ann Bee", "", "");
        AppHost host = AppHost.open(CardActivity.class);
        assertEquals("Ann Bee", host.<android.widget.TextView>view("card_owner").getText().toString());

        host.menu("action_share");
        // The share is sent as a chooser whose EXTRA_INTENT holds the actual image share.
        Intent share = host.sent().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI of the app's file provider, and the file behind it
        // in cache/card/card.jpg must not be empty.
        assertEquals("com.soltavia.apiarybook.fileprovider", image.getAuthority());
        File card = new File(AppHost.app().getCacheDir(), "card/card.jpg");
        assertTrue(image.getPath().endsWith("card/card.jpg"));
        assertTrue(card.length() > 0);
    }
}
