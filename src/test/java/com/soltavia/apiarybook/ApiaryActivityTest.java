/*
 * Drives the apiary editor, ApiaryActivity, through AppHost: fields are typed, save and delete are
 * clicked, and the outcome is checked on the toasts, on the buttons and on the records read
 * straight from ApiaryDatabase. Other tests import the static apiaries and text helpers. The map
 * test follows the editor into the map screen and back, with Maps placing the tap.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.Note;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiaryActivityTest {

    /**
     * Opens its own connection, lists every apiary and closes it again, so each call sees what the
     * screens have stored up to then.
     */
    static List<Apiary> apiaries() {
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        List<Apiary> apiaries = db.listApiaries();
        db.close();
        return apiaries;
    }

    /**
     * Resolves one of the app's string resources, so the expectations follow the app's own texts.
     */
    static String text(int id) {
        return AppHost.app().getString(id);
    }

    @Test
    public void addsAnApiaryAndLaterSavesUpdateTheSameRecord() {
        AppHost host = AppHost.open(ApiaryActivity.class);
        // A new editor has nothing to delete, so the delete button stays hidden until the first
        // save.
        assertEquals(View.GONE, host.view("apiary_button_delete").getVisibility());
        host.type("apiary_name", "Hill field").type("apiary_address", "Hill road 3").type("apiary_latitude", "45.5")
                .type("apiary_longitude", "-25.1").type("apiary_owner", "Ann Bee").type("apiary_owner_address", "Main st 1")
                .type("apiary_owner_phone", "0123").type("apiary_owner_id", "RO-77").click("apiary_button_save");
        // The first save inserts and reports dialog_saved, and the delete button then appears.
        assertEquals(text(R.string.dialog_saved), AppHost.toast());
        assertEquals(View.VISIBLE, host.view("apiary_button_delete").getVisibility());

        // A second save on the same screen reports dialog_updated while the store still holds one
        // apiary, so it updated the record made by the first save instead of adding another.
        host.type("apiary_description", "South slope").click("apiary_button_save");
        assertEquals(text(R.string.dialog_updated), AppHost.toast());
        List<Apiary> stored = apiaries();
        assertEquals(1, stored.size());
        Apiary a = stored.get(0);
        // All nine fields are joined with "|", so one assertion shows which field was stored
        // wrong.
        assertEquals("Hill field|Hill road 3|45.5|-25.1|South slope|Ann Bee|Main st 1|0123|RO-77",
                String.join("|", a.getApiary(), a.getAddress(), a.getLatitude(), a.getLongitude(), a.getDescription(),
                        a.getOwner(), a.getOwnerAddress(), a.getOwnerPhone(), a.getOwnerId()));
    }

    @Test
    public void refusesAMissingNameAndInvalidCoordinates() {
        // Saving an empty form is refused with apiary_name_required.
        AppHost host = AppHost.open(ApiaryActivity.class).click("apiary_button_save");
        assertEquals(text(R.string.apiary_name_required), AppHost.toast());
        // A latitude without a longitude is refused.
        host.type("apiary_name", "Hill").type("apiary_latitude", "45.5").click("apiary_button_save");
        assertEquals(text(R.string.apiary_coordinates_error), AppHost.toast());
        // A longitude of 190, beyond 180, is refused even though both fields are filled.
        host.type("apiary_longitude", "190").click("apiary_button_save");
        assertEquals(text(R.string.apiary_coordinates_error), AppHost.toast());
        // A latitude that is not a number is refused even with a valid longitude.
        host.type("apiary_latitude", "north").type("apiary_longitude", "25").click("apiary_button_save");
        assertEquals(text(R.string.apiary_coordinates_error), AppHost.toast());
        // None of the refused saves stored anything.
        assertEquals(0, apiaries().size());
        // no location at all is fine
        host.type("apiary_latitude", "").type("apiary_longitude", "").click("apiary_button_save");
        assertEquals(1, apiaries().size());
    }

    @Test
    public void deletingAnApiaryRemovesItsRecordsAfterConfirmation() {
        // Each apiary gets one note, so the test can check that deleting reaches only the deleted
        // apiary's notes.
        Apiary hill = MainActivityTest.addApiary("Hill");
        Apiary vale = MainActivityTest.addApiary("Vale");
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        for (Apiary a : List.of(hill, vale)) {
            Note note = new Note();
            note.setApiaryId(a.getId());
            note.setTitle("Swarm seen");
            note.setNoteDate("2024-05-01");
            db.insertNote(note);
        }
        db.close();

        // The editor is opened on Hill by passing its id as the "id" extra.
        AppHost host = AppHost.open(ApiaryActivity.class, "id", hill.getId()).click("apiary_button_delete");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels, and both apiaries stay.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(2, apiaries().size());

        host.click("apiary_button_delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // After the confirmed delete the editor finishes; it was the only screen, so top() is
        // null.
        assertNull(host.top());
        assertEquals("Vale", apiaries().get(0).getApiary());
        assertEquals(1, apiaries().size());
        db.openDatabase();
        // Hill's note is gone with it, while Vale's note stays.
        assertEquals(0, db.listNotesWithHive(hill.getId(), null, null).size());
        assertEquals(1, db.listNotesWithHive(vale.getId(), null, null).size());
        db.close();
    }

    @Test
    public void aPlacePickedOnTheMapFillsTheForm() {
        AppHost host = AppHost.open(ApiaryActivity.class).type("apiary_name", "Hill").click("apiary_button_map");
        // The map button starts the map screen with mode "edit" and the typed name as extras.
        assertEquals("edit|Hill", host.top().getIntent().getStringExtra("mode") + "|" + host.top().getIntent().getStringExtra("name"));
        Maps.ready(host);
        // After the tap on the map the editor is in front again, with the picked latitude filled
        // in.
        Maps.tap(host, 45.5, -25.25);
        assertEquals(ApiaryActivity.class, host.top().getClass());
        assertEquals("45.5", host.<EditText>view("apiary_latitude").getText().toString());
        host.click("apiary_button_save");
        // The saved longitude keeps the tapped value as the text "-25.25".
        assertEquals("-25.25", apiaries().get(0).getLongitude());
    }
}
