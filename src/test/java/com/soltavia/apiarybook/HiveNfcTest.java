/*
 * Fakes NFC hardware and tags under Robolectric to test writing a hive to a tag and reading it
 * back. Tags are built over a proxy reader that records each message written to it. write() arms
 * the write screen and then delivers a tag. scan() lets the package manager pick the screen for a
 * scanned tag, as Android does when no screen of the app is listening. Messages caught from a
 * write are scanned again to check the round trip.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class HiveNfcTest {

    /**
     * Holds the messages given to the fake reader's write in order; JUnit creates a new instance
     * per test, so each test starts with an empty list.
     */
    private final List<NdefMessage> written = new ArrayList<>();

    @Before
    public void nfcHardware() {
        // Both the adapter shadow and the package manager must report NFC, or the screens close as
        // they do on a device without it.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** An NDEF tag in reach of the reader; what is written to it lands in {@code written}. */
    private Tag tag(boolean writable, int maxSize) {
        Bundle ndef = new Bundle();
        // A tag with 100 bytes takes the hive message, while one with 10 bytes is too small for
        // it.
        ndef.putInt("ndefmaxlength", maxSize);
        // The card state follows the writable flag, so one builder also serves the read-only case.
        ndef.putInt("ndefcardstate", writable ? 2 : 1);
        ndef.putInt("ndeftype", 2);
        // Every reader call succeeds: booleans answer true, ints 0 and all else null, and
        // ndefWrite also keeps its message argument.
        INfcTag reader = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class}, (p, m, args) -> {
            if (m.getName().equals("ndefWrite")) {
                written.add((NdefMessage) args[1]);
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
        });
        Tag tag = new Tag(new byte[] {1}, new int[] {6}, new Bundle[] {ndef}, 1, 1, reader);
        // Robolectric's connect() leaves this to the NFC service
        tag.setConnectedTechnology(6);
        return tag;
    }

    private static Intent scanned(NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    /** A tag held to the phone while no screen of the app listens: Android starts the screen whose filter takes it. */
    private static AppHost scan(NdefMessage message) {
        Intent intent = scanned(message).setType("text/plain").setPackage(AppHost.app().getPackageName());
        // The manifest filters decide which screen receives a text/plain tag addressed to this
        // package.
        String screen = AppHost.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return new AppHost().start(intent.setClassName(AppHost.app(), screen));
    }

    private static NdefMessage hiveTag(String text) {
        // Builds a MIME record with an empty id and the text as payload, the form the app reads
        // back as hive id and number.
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], text.getBytes()));
    }

    /**
     * The write button arms the screen, and the tag then arrives as a new intent, as foreground
     * dispatch would deliver it.
     */
    private AppHost write(AppHost host, Tag tag) {
        ((HiveNfcWriteActivity) host.click("hive_nfc_write").top()).onNewIntent(
                new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        return host.settle();
    }

    private static String text(AppHost host, String id) {
        return host.<TextView>view(id).getText().toString();
    }

    @Test
    public void writesTheHiveToATagThatLaterFindsIt() {
        MainActivityTest.addApiary("Hill");
        String hive = Records.hive("7");
        AppHost host = AppHost.open(HiveNfcWriteActivity.class, "hiveid", hive, "hiveno", "7").click("hive_nfc_write");
        // Arming enables foreground dispatch for the write screen.
        assertEquals(host.top(), shadowOf(NfcAdapter.getDefaultAdapter(host.top())).getEnabledActivity());
        write(host, tag(true, 100));
        assertEquals("The hive was written to the tag", text(host, "hive_nfc_write_details"));
        // The first record holds the hive id and number separated by a comma; the second holds the
        // package name.
        assertEquals(hive + ",7", new String(written.get(0).getRecords()[0].getPayload()));
        assertEquals("com.soltavia.apiarybook", new String(written.get(0).getRecords()[1].getPayload()));

        // Scanning the written message opens the screen that shows the hive and its options.
        host = scan(written.get(0));
        assertEquals("7", text(host, "hive_nfc_no"));
        assertEquals(View.VISIBLE, host.view("hive_nfc").getVisibility());
        host.click("hive_nfc_inspection");
        assertEquals(HiveInspectionActivity.class, host.top().getClass());
        assertEquals(hive, host.top().getIntent().getStringExtra("hiveid"));
    }

    @Test
    public void tellsWhyATagWasNotWrittenAndCancels() {
        AppHost host = AppHost.open(HiveNfcWriteActivity.class, "hiveid", "12", "hiveno", "7");
        write(host, tag(false, 100));
        assertEquals("The tag is read-only", text(host, "hive_nfc_write_details"));
        write(host, tag(true, 10));
        // A tag smaller than the message is refused, and both sizes are named.
        assertTrue(text(host, "hive_nfc_write_details").startsWith("The tag holds 10 bytes, the hive needs "));
        // A mock tag offers no NDEF technology.
        write(host, ShadowNfcAdapter.createMockTag());
        assertEquals("The tag does not support NDEF", text(host, "hive_nfc_write_details"));
        assertTrue(written.isEmpty());

        // Cancelling the dialog disables foreground dispatch again.
        host.click("hive_nfc_write");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(host.top(), shadowOf(NfcAdapter.getDefaultAdapter(host.top())).getDisabledActivity());
    }

    @Test
    public void scanOpensTheFormOfTheChosenOptionOrTellsOfAnUnknownHiveOrTag() {
        MainActivityTest.addApiary("Hill");
        String hive = Records.hive("7");
        AppHost host = AppHost.open(HiveNfcActivity.class).menu("action_options");
        // Choosing option 1 makes a scanned hive tag open the hive's details.
        Records.confirm(Records.pick(host, 1));
        ((HiveNfcActivity) host.top()).onNewIntent(scanned(hiveTag(hive + ",7")));
        host.settle();
        assertEquals(HiveDetailsActivity.class, host.top().getClass());
        assertEquals(hive, host.top().getIntent().getStringExtra("id"));

        // A tag naming no stored hive opens the reader screen with a message and hides the hive
        // panel.
        host = scan(hiveTag("999,3"));
        assertEquals(HiveNfcActivity.class, host.top().getClass());
        assertEquals("Tag read\nNo hive of this apiary matches the tag", text(host, "hive_nfc_details"));
        assertEquals(View.INVISIBLE, host.view("hive_nfc").getVisibility());
        ((HiveNfcActivity) host.top()).onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(true, 100)));
        // A tag that supports NDEF but carries no hive message is reported as holding no hive.
        assertEquals("Tag read\nThe tag supports NDEF\nThe tag holds no hive", text(host.settle(), "hive_nfc_details"));
    }

    @Test
    public void closesOnADeviceWithoutNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // Without hardware, both NFC screens finish at once after a toast.
        assertNull(AppHost.open(HiveNfcActivity.class).top());
        assertEquals("This device has no NFC", AppHost.toast());
        assertNull(AppHost.open(HiveNfcWriteActivity.class, "hiveid", "1", "hiveno", "7").top());
    }
}
