/*
 * Drives the manage-apiaries section of the main screen through AppHost.
 * DashboardFragmentTest.apiary stores the apiaries, section launches the app and picks the section
 * from the drawer, and the tests then read back the list, the editor, the delete confirmation, the
 * subscription prompt, the printed HTML and the shared CSV file. Robolectric gives each test a
 * fresh app, so the counts asserted here cover only that test's own records.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiaryActivityTest.apiaries;
import static com.soltavia.apiarybook.ApiaryActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiariesFragmentTest {

    /** Starts the app and picks a section of the drawer. */
    static AppHost section(String navId) {
        // The 2000 ms of looper time let the launcher's delayed start pass, so top() is the main
        // screen, whose drawer holds the section.
        AppHost host = AppHost.launch().wait(2000);
        int id = host.top().getResources().getIdentifier(navId, "id", host.top().getPackageName());
        // nav() taps the toolbar button that opens the drawer, and the chain then reads nav_view
        // on the screen in front.
        android.view.Menu menu = ((NavigationView) host.nav().view("nav_view")).getMenu();
        // A hidden item is reached by tapping the drawer header first; performIdentifierAction
        // then acts on the item as a tap on it would.
        if (!menu.findItem(id).isVisible()) {
            host.click("nav_header_linearLayout");
        }
        menu.performIdentifierAction(id, 0);
        // settle starts whatever screen the chosen section launched and runs pending looper work
        // before the tests read the screen.
        return host.settle();
    }

    @Test
    public void listsTheApiariesAndOpensOneToEdit() {
        // Hill gets coordinates and Vale gets none. The expected rows read "Hill road" although no
        // address is passed here, so the address comes from the helper.
        DashboardFragmentTest.apiary("Hill", "Ann", "45.5", "25.1");
        DashboardFragmentTest.apiary("Vale", "Bob", "", "");
        AppHost host = section("nav_manage_apiaries");
        assertEquals(text(R.string.title_section_manageapiaries), host.title());
        // The count line joins the number of stored apiaries with the apiaries_no text, here "2 "
        // followed by it.
        assertTrue(host.screenText().contains("2 " + text(R.string.apiaries_no)));
        assertTrue(host.screenText().contains("Hill road Bob"));

        // The list puts the later apiary first: child 1 is Hill and child 0 is Vale, which the
        // next test relies on.
        ListView list = host.view("apiaries_listView");
        list.performItemClick(list.getChildAt(1), 1, 1);
        host.settle();
        assertEquals("Hill", host.<android.widget.EditText>view("apiary_name").getText().toString());
        // The new name is saved, and back returns to the list, which must show it after 100 ms of
        // looper time.
        host.type("apiary_name", "Upper hill").click("apiary_button_save").back().wait(100);
        assertTrue(host.screenText().contains("Upper hill"));
    }

    @Test
    public void deletingTheCurrentApiaryTakesItOutOfTheHeader() {
        DashboardFragmentTest.apiary("Hill", "Ann", "", "");
        DashboardFragmentTest.apiary("Vale", "Bob", "", "");
        AppHost host = section("nav_manage_apiaries");
        ListView list = host.view("apiaries_listView");
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        assertEquals("Vale", host.<android.widget.EditText>view("apiary_name").getText().toString());
        // Delete asks for confirmation; only the dialog's positive button removes the record.
        host.click("apiary_button_delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // With Vale removed, the drawer header's nav_apiary shows the drawer_apiary text instead
        // of an apiary name.
        assertEquals(text(R.string.drawer_apiary), host.<android.widget.TextView>view("nav_apiary").getText().toString());
    }

    @Test
    public void addingASecondApiaryNeedsASubscription() {
        // The product tour is marked as shown before launch, and the list is then expected to
        // start empty.
        new com.soltavia.apiarybook.util.AppPreferences(AppHost.app()).setProductTourShown(true);
        AppHost host = section("nav_manage_apiaries");
        assertTrue(host.screenText().contains(text(R.string.apiaries_zero)));
        host.click("apiaries_button_add").type("apiary_name", "Hill").click("apiary_button_save").back();
        assertTrue(host.screenText().contains("1 " + text(R.string.apiaries_no)));

        // With one apiary stored, the add button no longer opens the editor: the main screen stays
        // in front and shows a dialog whose tip text is subscription_limit.
        host.click("apiaries_button_add");
        assertEquals(MainActivity.class, host.top().getClass());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.subscription_limit), ((android.widget.TextView) dialog.findViewById(R.id.tip_textView)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // the plans screen asks for an account first
        assertEquals(AccountActivity.class, host.top().getClass());
        // Going on to the account screen adds nothing, so the one apiary from before is still the
        // only record.
        assertEquals(1, apiaries().size());
    }

    @Test
    public void printsTheApiaries() {
        DashboardFragmentTest.apiary("Hill", "Ann", "45.5", "25.1");
        DashboardFragmentTest.apiary("Vale", "Bob", "", "");
        // menu looks for action_print in the toolbar first and then in the options menu; the
        // choice starts PrintActivity with the HTML as its "html" extra.
        AppHost host = section("nav_manage_apiaries").menu("action_print");
        assertEquals(PrintActivity.class, host.top().getClass());
        String html = host.top().getIntent().getStringExtra("html");
        // The HTML opens with the bold list title, and each apiary follows as "- " and then
        // "label: value; " pairs, Vale first.
        assertTrue(html, html.startsWith("<b>" + text(R.string.apiaries_title) + "</b><br/>- "));
        assertTrue(html, html.contains(text(R.string.apiary_name) + ": Vale; " + text(R.string.apiary_address) + ": Hill road; "));
        assertTrue(html, html.contains(text(R.string.apiary_owner) + ": Bob; "));
    }

    @Test
    public void exportsTheApiariesAsCsvAndSharesTheFile() throws Exception {
        DashboardFragmentTest.apiary("Hill", "Ann", "45.5", "25.1");
        // The comma in "Vale, upper" exercises the CSV quoting.
        DashboardFragmentTest.apiary("Vale, upper", "Bob", "", "");
        AppHost host = section("nav_manage_apiaries").menu("action_csv_export");
        // The export is written under the cache dir's csv folder, in a file named after the
        // apiaries_title text.
        File csv = new File(AppHost.app().getCacheDir(), "csv/CSV_" + text(R.string.apiaries_title) + ".csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // One header row and one row per apiary give three lines for two apiaries.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith(text(R.string.apiary_title) + " " + text(R.string.apiary_name) + ","));
        // Eight columns: name, address, latitude, longitude, then owner sixth. Empty fields are
        // nothing between commas, and a value holding a comma is wrapped in double quotes, as in
        // Vale's row.
        assertEquals("Hill,Hill road,45.5,25.1,,Ann,,", lines.get(2));
        assertEquals("\"Vale, upper\",Hill road,,,,Bob,,", lines.get(1));

        // The share chooser goes to another app, so AppHost keeps it in sent() instead of starting
        // it; the newest sent intent is the one checked.
        Intent chooser = host.sent().get(host.sent().size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file reaches the other app as a content URI of the app's FileProvider authority, not
        // as a file path.
        assertEquals("com.soltavia.apiarybook.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(csv.getName()));
    }
}
