/*
 * Tests the note screens for one hive, opened with its id and number, and as the notes section of
 * the main navigation for the whole apiary. Notes are inserted straight into the database through
 * Records.db and read back with listNotes, so what the screens show, save, export and print is
 * checked against stored rows. Tests start from hive(), which adds an apiary named Hill and hive 7
 * and keeps the apiary id that note() stamps on its notes.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.Note;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * note() reads whatever hive() last stored here, so hive() must run first.
     */
    private static String apiary;

    private static String hive() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return Records.hive("7");
    }

    private static void note(String hiveId, String date, String title) {
        Note n = new Note();
        n.setNoteDate(date);
        n.setTitle(title);
        n.setDescription("calm bees");
        n.setHiveId(hiveId);
        n.setApiaryId(apiary);
        db(d -> d.insertNote(n));
    }

    private static List<Note> stored(String hiveId) {
        // Filters by hive id alone, leaving the other filters null.
        return db(d -> d.listNotes(null, hiveId, null, null, null, null, "DESC"));
    }

    private static AppHost hiveNotes(String hiveId) {
        return AppHost.open(NotesActivity.class, "hiveid", hiveId, "hiveno", "7");
    }

    @Test
    public void addsANoteToTheHiveAndLaterSavesUpdateIt() {
        String hive = hive();
        AppHost host = hiveNotes(hive);
        assertTrue(host.screenText().contains("7 - No notes"));
        host.click("notes_button_add");
        assertEquals("7", host.<TextView>view("note_hive").getText().toString());
        Records.pickDate(host, "note_date", 2024, 0, 9);
        // The first save inserts and shows Saved while the form stays open; saving the same form
        // again updates that note and shows Updated, so the store ends with exactly one note.
        host.type("note_title", "Queen seen").click("note_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("note_description", "laying well").click("note_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("7 - 1 notes"));
        List<Note> notes = stored(hive);
        assertEquals(1, notes.size());
        Note n = notes.get(0);
        // Picking year 2024, month 0, day 9 is stored as 09/01/2024: the month is zero-based and
        // the date is written day/month/year.
        assertEquals("09/01/2024 Queen seen laying well " + apiary, n.getNoteDate() + " " + n.getTitle() + " "
                + n.getDescription() + " " + n.getApiaryId());
    }

    @Test
    public void theChosenDateIsKeptWhenTheFormIsRecreated() {
        // Building the form through Robolectric lets it be recreated, as on a rotation; the date
        // set in the field must survive that.
        Intent intent = new Intent(AppHost.app(), NoteActivity.class).putExtra("hiveid", hive()).putExtra("hiveno", "7");
        ActivityController<NoteActivity> form = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        form.get().<TextView>findViewById(R.id.note_date).setText("09/01/2024");
        form.recreate();
        assertEquals("09/01/2024", form.get().<TextView>findViewById(R.id.note_date).getText().toString());
    }

    @Test
    public void opensANoteOfTheHiveToEditAndDeletesIt() {
        String hive = hive();
        note(hive, "03/07/2024", "Swarm cells");
        // Opening the only row loads the stored note, so its description comes from note().
        AppHost host = Records.tapRow(hiveNotes(hive), "notes_listView", 0);
        assertEquals("calm bees", host.<TextView>view("note_description").getText().toString());
        host.type("note_title", "Swarm cells removed").click("note_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("Swarm cells removed", stored(hive).get(0).getTitle());

        // Delete asks first; once confirmed, the form closes onto the hive's list, which is empty,
        // as is the store.
        Records.confirm(host.click("note_button_delete"));
        assertEquals(NotesActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("7 - No notes"));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void searchesPrintsAndExportsTheHiveNotes() throws Exception {
        String hive = hive();
        note(hive, "01/07/2024", "Fed syrup");
        note(hive, "02/07/2024", "New queen");
        // Of the two notes only New queen matches queen, and export and print cover only the
        // filtered rows.
        AppHost host = Records.search(hiveNotes(hive), "queen");
        assertTrue(host.screenText().contains("7 - 1 notes"));
        assertEquals("02/07/2024,New queen,calm bees", Records.exported(host, "Notes").get(1));
        assertEquals("<b>Notes</b><br/>- Date: 02/07/2024; Title: New queen; Description: calm bees<br/>", Records.printed(host));
    }

    @Test
    public void notesSectionListsTheApiaryNotesWithTheirHivesAndAddsOne() throws Exception {
        note(hive(), "01/07/2024", "Fed syrup");
        note(Records.hive("9"), "02/07/2024", "New queen");
        AppHost host = section("nav_notes");
        assertEquals("Notes", host.title());
        assertTrue(host.screenText().contains("2 notes"));
        assertTrue(Records.search(host, "Fed").screenText().contains("1 notes"));
        // In the section export each row also carries the hive number, 7 here, which the hive
        // screen's export leaves out.
        assertEquals("01/07/2024,Fed syrup,calm bees,7", Records.exported(host, "Notes").get(1));
        assertTrue(Records.printed(host).contains("- Date: 01/07/2024; Title: Fed syrup; "));

        Records.tapRow(host.back(), "notes_listView", 0);
        assertEquals("7", host.<TextView>view("note_hive").getText().toString());
        // A note added from the section starts with no hive, unlike one opened from the list.
        host.back().click("notes_button_add");
        assertEquals("", host.<TextView>view("note_hive").getText().toString());
        Records.pickDate(host, "note_date", 2024, 7, 1).type("note_title", "Fed again").click("note_button_save").back();
        assertTrue(host.screenText().contains("2 notes"));
    }
}
