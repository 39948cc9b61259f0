/*
 * Robolectric checks of rules that the seven record forms share, each test walking a list of form
 * classes paired with a view id name. The pairs sit in one Object array read two at a time, so the
 * class at i goes with the name at i + 1. View ids are looked up by name at run time through id(),
 * and reminder() follows a form's reminder action to read the prefilled text.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the forms of feedings, harvests, notes, to-dos, treatments, varroa tests and vet checks share. */
@RunWith(RobolectricTestRunner.class)
public class RecordFormsTest {

    @Test
    public void aNewRecordNeedsADateAndHasNothingToDelete() {
        // Each class is followed by the prefix its view ids start with.
        Object[] forms = {FeedingActivity.class, "feeding", HarvestActivity.class, "harvest", NoteActivity.class, "note",
                ToDoActivity.class, "todo", TreatmentActivity.class, "treatment", VarroaMiteActivity.class, "varroa_mite",
                VeterinaryCheckActivity.class, "veterinary_check"};
        for (int i = 0; i < forms.length; i += 2) {
            @SuppressWarnings("unchecked")
            AppHost host = AppHost.open((Class<? extends Activity>) forms[i]);
            // A new record has nothing to delete, so the delete button is hidden; the prefix is
            // the assertion message to name the failing form.
            assertEquals(forms[i + 1].toString(), View.GONE, host.view(forms[i + 1] + "_button_delete").getVisibility());
            host.click(forms[i + 1] + "_button_save");
            assertEquals(forms[i + 1].toString(), "Please choose a date", AppHost.toast());
            // The failed save leaves the same form on top.
            assertEquals(forms[i + 1].toString(), forms[i], host.top().getClass());
        }
    }

    @Test
    public void aNewRecordKeepsItsIdWhenTheScreenIsRecreated() {
        MainActivityTest.addApiary("Hill");
        Object[] forms = {FeedingActivity.class, "feeding_date", HarvestActivity.class, "harvest_date", NoteActivity.class, "note_date",
                ToDoActivity.class, "todo_startdate", TreatmentActivity.class, "treatment_date", VarroaMiteActivity.class,
                "varroa_mite_date", VeterinaryCheckActivity.class, "veterinary_check_date"};
        for (int i = 0; i < forms.length; i += 2) {
            // The hive extras give the saved record a hive to belong to.
            Intent intent = new Intent(AppHost.app(), (Class<?>) forms[i]).putExtra("hiveid", "3").putExtra("hiveno", "7");
            @SuppressWarnings("unchecked")
            ActivityController<Activity> form = Robolectric.buildActivity((Class<Activity>) forms[i], intent).setup();
            String prefix = forms[i + 1].toString().replaceAll("_(start)?date$", "");
            // The date is set as text directly, so the save passes the date check without the
            // picker.
            form.get().<TextView>findViewById(id(forms[i + 1] + "")).setText("01/02/2024");
            form.get().findViewById(id(prefix + "_button_save")).performClick();
            // After recreation the delete button is visible, which holds only if the new record's
            // id survives the recreation.
            form.recreate();
            assertEquals(prefix, View.VISIBLE, form.get().findViewById(id(prefix + "_button_delete")).getVisibility());
        }
    }

    /**
     * Resolves a view id from its name; getIdentifier returns 0 when no such id exists.
     */
    private static int id(String name) {
        return AppHost.app().getResources().getIdentifier(name, "id", AppHost.app().getPackageName());
    }

    /**
     * Opens the reminder screen from the form's menu and returns its prefilled text.
     */
    private static String reminder(AppHost host) {
        host.menu("action_reminder");
        assertEquals(ReminderActivity.class, host.top().getClass());
        return host.<TextView>view("reminder_text").getText().toString();
    }

    @Test
    public void formsSetAReminderAboutTheirRecord() {
        AppHost host = Records.choose(AppHost.open(FeedingActivity.class), "feeding_type", 2);
        // Feeding type item 2 and food item 0 read as "Winter stores of Sugar syrup".
        assertEquals("Feeding Winter stores of Sugar syrup", reminder(Records.choose(host, "feeding_food_type", 0)));
        assertEquals("Harvest Pollen", reminder(AppHost.open(HarvestActivity.class).type("harvest_product", "Pollen")));
        // With no disease or product typed, the treatment reminder is the bare word; typing both
        // adds "against" and "using" phrases.
        assertEquals("Treatment", reminder(AppHost.open(TreatmentActivity.class)));
        host = AppHost.open(TreatmentActivity.class).type("treatment_disease", "Varroosis").type("treatment_product", "Thymol");
        assertEquals("Treatment against Varroosis using Thymol", reminder(host));
        assertEquals("Check Varroa test", reminder(AppHost.open(VarroaMiteActivity.class)));
        assertEquals("Veterinary check Brood", reminder(AppHost.open(VeterinaryCheckActivity.class).type("veterinary_check_examined", "Brood")));
    }
}
