/*
 * Robolectric tests of the hive timeline screen. One test stores one record of each of seven kinds
 * for hive "7", on seven different days. It then opens the screen with the hive id and number as
 * extras and checks the count line, the printed HTML and the first exported row. The other test
 * checks what an empty timeline shows and that printing it is refused. The expected strings show
 * that records from the separate tables are merged into one list, sorted latest day first, each
 * with its own lead word.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiveTimelineActivityTest {

    @Test
    public void mergesTheHiveRecordsNewestFirstAndPrintsAndExportsThem() throws Exception {
        Hives.apiary();
        String hive = Hives.hive("7", h -> { }).getId();
        Hives.hive("8", h -> { });
        // Each record gets the next day of the same month, from the note to the to-do, so the
        // expected newest-first order is fixed and no two rows tie.
        Note note = new Note();
        note.setHiveId(hive);
        note.setNoteDate("01/05/2024");
        note.setTitle("Fed");
        db(d -> d.insertNote(note));
        HiveInspection inspection = new HiveInspection();
        inspection.setHiveId(hive);
        inspection.setInspectionDate("02/05/2024");
        inspection.setDescription("brood ok");
        db(d -> d.insertHiveInspection(inspection));
        ActionRecord component = new ActionRecord();
        component.setHiveId(hive);
        component.setActionDate("03/05/2024");
        component.setAction("Added");
        component.setType("Super");
        // The action record goes in through insertHiveComponent; its timeline line starts with the
        // action and type, not a kind word, and ends in a trailing space, as the expected text
        // shows.
        db(d -> d.insertHiveComponent(component));
        TreatmentRecord treatment = new TreatmentRecord();
        treatment.setHiveId(hive);
        treatment.setTreatmentDate("04/05/2024");
        treatment.setProduct("Apivar");
        treatment.setDisease("Varroa");
        db(d -> d.insertTreatment(treatment));
        Feeding feeding = new Feeding();
        feeding.setHiveId(hive);
        feeding.setFeedingDate("05/05/2024");
        // The stored food type "SugarSyrup" comes out as "Sugar syrup", so the screen maps the
        // stored key to a display label before printing.
        feeding.setFoodType("SugarSyrup");
        feeding.setQuantity("2");
        feeding.setUnit("l");
        db(d -> d.insertFeeding(feeding));
        HarvestRecord harvest = new HarvestRecord();
        harvest.setHiveId(hive);
        harvest.setHarvestDate("06/05/2024");
        harvest.setDescription("spring honey");
        db(d -> d.insertHarvest(harvest));
        Task todo = new Task();
        todo.setHiveId(hive);
        todo.setStartDate("07/05/2024");
        todo.setDescription("add a super");
        db(d -> d.insertTodo(todo));

        AppHost host = AppHost.open(HiveTimelineActivity.class, "hiveid", hive, "hiveno", "7");
        // One record of each of the seven kinds gives "7 records"; the count is taken over the
        // merged rows.
        assertEquals("7 records", host.<TextView>view("timeline_zero").getText().toString());
        // Each row is the date, a colon, then the kind and its fields, and ends in <br/>; the
        // to-do, stored last with the latest day, comes first.
        assertEquals("07/05/2024: To-do add a super<br/>06/05/2024: Harvest spring honey<br/>05/05/2024: Feeding Sugar syrup 2 l<br/>"
                + "04/05/2024: Treatment Apivar Varroa<br/>03/05/2024: Added Super <br/>02/05/2024: Inspection brood ok<br/>"
                + "01/05/2024: Note Fed<br/>", Records.printed(host));
        // The export row at index 1 holds the newest record, with its date and text split by a
        // comma.
        assertEquals("07/05/2024,To-do add a super", Records.exported(host.back(), "Timeline").get(1));
    }

    @Test
    public void anEmptyTimelineHasNothingToPrint() {
        Hives.apiary();
        String hive = Hives.hive("7", h -> { }).getId();
        AppHost host = AppHost.open(HiveTimelineActivity.class, "hiveid", hive, "hiveno", "7");
        assertEquals("No records", host.<TextView>view("timeline_zero").getText().toString());
        // With nothing to print the print action leaves the timeline on top and only shows a "No
        // records" toast.
        host.menu("action_print");
        assertEquals(HiveTimelineActivity.class, host.top().getClass());
        assertEquals("No records", AppHost.toast());
    }
}
