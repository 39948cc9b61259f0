/*
 * Tests the signed-in member's cloud profile screens: the profile and its edit form, the short
 * bio, the social links and the public page with its custom address. Each screen loads from the
 * backend and saves to it asynchronously, so the tests wait for a save button to be enabled, for a
 * field's text, or for the profile screen to return to the top before checking. Saved values are
 * confirmed by reopening a screen and reading them again, and validation is checked through the
 * toast each refused save shows. string looks up a string resource and is also imported by other
 * test classes.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's own cloud profile: the profile screen and its edit, bio, links and public page screens. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private static String text(AppHost host, String id) {
        // Reads an EditText's current text; the profile screen shows its values in such fields
        // too.
        return host.<EditText>view(id).getText().toString();
    }

    @Test
    public void showsAndEditsMyProfile() throws Exception {
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(CommunityActivity.class).click("community_profile_LinearLayout");
        // The full name appearing shows the profile has loaded; before that the field may still be
        // empty.
        host.waitFor(() -> text(host, "user_name").equals("Ann Bee"));
        assertEquals("Ann Bee", text(host, "user_name"));

        host.click("user_edit").waitFor(() -> text(host, "user_profile_name").equals("Ann"));
        assertEquals("Bee", text(host, "user_profile_surname"));
        // The fields are entered as phone, street, postal code, city and country.
        host.type("user_profile_phone", "555 123").type("user_profile_address", "Hill road 1").type("user_profile_postal_code", "9000")
                .type("user_profile_city", "Ghent").type("user_profile_country", "Belgium").click("user_profile_save_button");
        host.waitFor(() -> host.top() instanceof UserActivity);
        assertEquals(string(R.string.service_saved), AppHost.toast());

        // The refresh button reloads from the backend, so the phone read back is what was stored.
        host.click("user_refresh_button").waitFor(() -> text(host, "user_phone").equals("555 123"));
        // The profile shows the address in another order (street, city, postal code, country), so
        // 9000 follows the city.
        assertEquals("Hill road 1, Ghent, 9000, Belgium", text(host, "user_address"));
    }

    @Test
    public void savesMyShortBioAndSocialLinks() throws Exception {
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(UserActivity.class).click("user_bio");
        host.waitFor(() -> host.view("user_shortbio_save_button").isEnabled());
        host.type("user_shortbio_text", "Beekeeper since 1999").click("user_shortbio_save_button");
        host.waitFor(() -> host.top() instanceof UserActivity).click("user_bio");
        // Reopening the bio screen and waiting for non-empty text confirms that the saved bio came
        // back from the backend.
        host.waitFor(() -> text(host, "user_shortbio_text").length() > 0);
        assertEquals("Beekeeper since 1999", text(host, "user_shortbio_text"));

        host.back().click("user_social").waitFor(() -> host.view("user_sociallinks_save_button").isEnabled());
        host.type("user_sociallinks_website", "https://bees.example").type("user_sociallinks_twitter", "@annbee");
        host.click("user_sociallinks_save_button").waitFor(() -> host.top() instanceof UserActivity).click("user_social");
        host.waitFor(() -> text(host, "user_sociallinks_website").length() > 0);
        assertEquals("https://bees.example", text(host, "user_sociallinks_website"));
        assertEquals("@annbee", text(host, "user_sociallinks_twitter"));
    }

    @Test
    public void publishesMyPublicPageUnderAFreeAddress() throws Exception {
        Members.signedIn("Ann", false);
        // nanoTime makes the custom address unique per run, since a second member is later tested
        // against it.
        String custom = "ann" + System.nanoTime();
        AppHost host = AppHost.open(UserActivity.class).click("user_public");
        host.waitFor(() -> host.view("user_public_save").isEnabled()).type("user_public_custom", custom);
        host.<CheckBox>view("user_public_profile").setChecked(true);
        host.click("user_public_save").waitFor(() -> host.top() instanceof UserActivity).click("user_public");
        host.waitFor(() -> text(host, "user_public_custom").equals(custom));
        assertTrue(host.<CheckBox>view("user_public_profile").isChecked());

        // the page's address, shown in the app's browser and as a code
        host.click("user_public_preview");
        // The preview opens a screen whose url extra is the account_public_url resource followed
        // by the custom address.
        assertEquals(string(R.string.account_public_url) + custom, host.top().getIntent().getStringExtra("url"));
        host.back().click("user_public_title");
        assertEquals("https://www.hivenotes.example/publicprofile.html", host.top().getIntent().getStringExtra("url"));
        host.back().click("user_public_barcode");
        // The barcode button shows a dialog fragment under the tag BarcodeDialogFragment on the
        // current screen.
        assertTrue(((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("BarcodeDialogFragment") != null);

        // another member can't take the same address
        Members.signedIn("Bob", false);
        AppHost other = AppHost.open(UserPublicActivity.class);
        // Saving the address the first member already holds must end with the
        // account_custom_url_error toast.
        other.waitFor(() -> other.view("user_public_save").isEnabled()).type("user_public_custom", custom).click("user_public_save");
        other.waitFor(() -> string(R.string.account_custom_url_error).equals(AppHost.toast()));
        assertEquals(string(R.string.account_custom_url_error), AppHost.toast());
    }

    @Test
    public void refusesIncompleteEntries() throws Exception {
        Members.signedIn("Ann", false);
        AppHost host = AppHost.open(UserProfileActivity.class);
        host.waitFor(() -> text(host, "user_profile_name").length() > 0);
        // The name is checked before the surname: an empty name gives account_name_required, and
        // only once a name is set does an empty surname give account_surname_required.
        host.type("user_profile_name", "").click("user_profile_save_button");
        assertEquals(string(R.string.account_name_required), AppHost.toast());
        host.type("user_profile_name", "Ann").type("user_profile_surname", "").click("user_profile_save_button");
        assertEquals(string(R.string.account_surname_required), AppHost.toast());

        AppHost bio = AppHost.open(UserShortBioActivity.class);
        // Saving the bio screen without changes is refused with the same name-required message.
        bio.waitFor(() -> bio.view("user_shortbio_save_button").isEnabled()).click("user_shortbio_save_button");
        assertEquals(string(R.string.account_name_required), AppHost.toast());

        AppHost page = AppHost.open(UserPublicActivity.class);
        page.waitFor(() -> page.view("user_public_save").isEnabled()).click("user_public_save");
        assertEquals(string(R.string.account_custom_url_required), AppHost.toast());
        // An address containing a space is refused as invalid rather than as missing, and the page
        // stays open.
        page.type("user_public_custom", "ann bee").click("user_public_save");
        assertEquals(string(R.string.account_custom_url_valid), AppHost.toast());
        assertEquals(UserPublicActivity.class, page.top().getClass());
    }

    static String string(int id) {
        // Looks up the resource through the application context, so the tests compare against the
        // same strings the screens use.
        return AppHost.app().getString(id);
    }
}
