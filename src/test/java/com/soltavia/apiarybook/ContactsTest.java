/*
 * Tests of the contacts book. The helpers write contacts straight into the database through
 * Records.db and read them back, while contacts() adds an apiary and opens the list from the
 * community hub. The tests cover adding and updating, editing and deleting, the upcoming-birthday
 * filter, search, export and print, and the intents a contact's screen sends for calling, mail,
 * web, map, share and reminder.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static com.soltavia.apiarybook.ReportsTest.last;
import static com.soltavia.apiarybook.ReportsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.soltavia.apiarybook.model2.Contact;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Every field is filled with the same fixed values, so contacts differ only in name and
     * birthday; returns the id of the stored row.
     */
    private static String contact(String name, String birthday) {
        Contact c = new Contact();
        c.setName(name);
        c.setOrganization("Bee club");
        c.setTitle("Chair");
        c.setMobilePhone("+40722000111");
        c.setEmail("ann@example.com");
        c.setWebsite("https://bees.example.com");
        c.setBirthday(birthday);
        c.setApiaryAddress("Hill road");
        c.setApiaryLatitude("45.5");
        c.setApiaryLongitude("25.1");
        c.setNotes("mentor");
        return db(d -> d.insertContact(c)).getId();
    }

    private static List<Contact> stored() {
        // Tests call get(0) on this only after a single contact is stored.
        return db(d -> d.listContacts(null, null, null, "ASC"));
    }

    private static AppHost contacts() {
        MainActivityTest.addApiary("Hill");
        return AppHost.open(CommunityActivity.class).click("community_contacts_LinearLayout");
    }

    private static String shared(AppHost host) {
        // Sharing goes through a chooser, so the last sent intent wraps the real one in
        // EXTRA_INTENT and the text is read from that.
        return last(host.sent()).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void addsAContact() {
        AppHost host = contacts().click("contacts_button_add");
        // Months are zero-based here: year 1980, month 2, day 9 is stored as "09/03/1980", as the
        // assertion below shows.
        Records.pickDate(host, "contact_birthday", 1980, 2, 9);
        host.type("contact_name", "Ann Pop").type("contact_mobile_phone", "+40722000111").type("contact_apiary_address", "Hill road");
        // The first save inserts and toasts "Saved"; a second save on the same open screen toasts
        // "Updated" and leaves one contact, as the "1 contacts" count confirms.
        host.click("contact_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("contact_email", "ann@example.com").click("contact_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 contacts"));
        Contact c = stored().get(0);
        // getStarred is joined as text, so a contact never starred reads "false".
        assertEquals("Ann Pop 09/03/1980 +40722000111 ann@example.com Hill road false", String.join(" ", c.getName(), c.getBirthday(),
                c.getMobilePhone(), c.getEmail(), c.getApiaryAddress(), c.getStarred()));
    }

    @Test
    public void opensAContactToEditAndDeletesIt() {
        contact("Ann Pop", "09/03/1980");
        AppHost host = Records.tapRow(contacts(), "contacts_listView", 0);
        assertEquals("Ann Pop Bee club", text(host, "contact_name") + " " + text(host, "contact_organization"));
        host.type("contact_notes", "queens").click("contact_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("queens", stored().get(0).getNotes());
        // confirm answers the delete dialog, after which the list shows its empty text and the
        // table is empty.
        Records.confirm(host.click("contact_button_delete"));
        assertTrue(host.screenText().contains("No contacts"));
        assertEquals(0, stored().size());
    }

    @Test
    public void listsUpcomingBirthdaysSearchesPrintsAndExports() throws Exception {
        contact("Ann Pop", "31/12/1980");
        contact("Dan Ilie", "01/01/1975");
        AppHost host = contacts();
        assertTrue(host.screenText().contains("2 contacts"));
        // Only Ann is expected under the upcoming-birthdays filter.
        assertTrue(host.menu("action_birthdays_upcoming").screenText().contains("Upcoming birthdays - 1 contacts\nAnn Pop"));
        // The search is case-insensitive: "dan" finds "Dan Ilie".
        assertTrue(Records.search(host.menu("action_contacts_all"), "dan").screenText().contains("1 contacts\nDan Ilie"));
        // The empty fields between the phone and the e-mail are columns this contact has no value
        // for; Dan is the row expected at index 1.
        assertEquals("Dan Ilie,Bee club,Chair,+40722000111,,,ann@example.com,https://bees.example.com,,01/01/1975,Hill road,45.5,25.1,mentor",
                Records.exported(host, "Contacts").get(1));
        assertTrue(Records.printed(host).startsWith("<b>Contacts</b><br/>- Name: Dan Ilie; Organization: Bee club; Title: Chair; "));
    }

    @Test
    public void contactIsCalledMailedVisitedFoundOnTheMapSharedAndReminded() throws Exception {
        // The contact screen is opened directly with the stored id in the "id" extra.
        AppHost host = AppHost.open(ContactActivity.class, "id", contact("Ann Pop", "09/03/1980"));
        // Each fake app is registered for one action and scheme, so every button's intent has
        // something to resolve to.
        AppHost.installApp("com.android.dialer", Intent.ACTION_DIAL, "tel");
        AppHost.installApp("com.android.mail", Intent.ACTION_SENDTO, "mailto");
        AppHost.installApp("com.android.browser", Intent.ACTION_VIEW, "https");
        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        assertEquals("tel:+40722000111", last(host.click("contact_mobile_phone_button").sent()).getData().toString());
        assertEquals("ann@example.com", last(host.click("contact_button_email").sent()).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://bees.example.com", last(host.click("contact_button_website").sent()).getData().toString());
        // With coordinates present the map query uses them plus the name in brackets.
        assertEquals("geo:0,0?q=45.5,25.1(Ann Pop)", last(host.click("contact_button_map").sent()).getData().toString());
        host.type("contact_apiary_latitude", "");
        // With the latitude cleared the map falls back to the address, its space encoded as %20;
        // with the address also cleared there is nothing to show and a toast appears.
        assertEquals("geo:0,0?q=Hill%20road", last(host.click("contact_button_map").sent()).getData().toString());
        host.type("contact_apiary_address", "").click("contact_button_map");
        assertEquals("No apiary address or coordinates", AppHost.toast());
        // The shared text joins name, phone, e-mail and website, each followed by a space, so it
        // ends with one.
        assertEquals("Ann Pop +40722000111 ann@example.com https://bees.example.com ", shared(host.menu("action_share")));
        // The reminder screen is prefilled with "Call " and the contact's name.
        assertEquals("Call Ann Pop", text(host.menu("action_reminder"), "reminder_text"));
    }
}
