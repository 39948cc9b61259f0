/*
 * Each step of adding, editing and deleting a component is checked twice, against the text on
 * screen and against the rows Records.db reads back. The list is opened with the hive's id and
 * number, and the form is reached from the add button or by tapping a row. The print and CSV
 * export are checked against a component inserted straight into the database.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.ActionRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A hive's component list and the component form. */
@RunWith(RobolectricTestRunner.class)
public class HiveComponentsTest {

    /**
     * Reads the hive's stored components in DESC order, passing null for the other arguments.
     */
    private static List<ActionRecord> stored(String hiveId) {
        return db(d -> d.listHiveComponents(hiveId, null, null, "DESC", null));
    }

    /**
     * The header text joins the hive number and the component count, as in "7 - No components"
     * when the list is empty.
     */
    private static String count(AppHost host) {
        return host.<TextView>view("hive_components_zero").getText().toString();
    }

    @Test
    public void addsAComponentToTheHiveThenEditsAndDeletesIt() {
        String apiary = Hives.apiary();
        String hive = Hives.hive("7", h -> { }).getId();
        AppHost host = AppHost.open(HiveComponentsActivity.class, "hiveid", hive, "hiveno", "7");
        assertEquals("7 - No components", count(host));
        // Saving the empty form is refused until a date is chosen.
        host.click("hive_components_button_add").click("hive_component_button_save");
        assertEquals("Please choose a date", AppHost.toast());
        assertEquals("7", host.<TextView>view("hive_component_hive").getText().toString());
        Records.pickDate(host, "hive_component_date", 2024, 4, 3);
        // The three nested choices fill action, unit and type; with these indexes the stored row
        // reads Removed, frames and QueenExcluder.
        Records.choose(Records.choose(Records.choose(host, "hive_component_action", 1), "hive_component_unit", 1), "hive_component_type", 2);
        // Only frames1 is ticked and given a count, so frames2 is stored as false.
        host.type("hive_component_no", "2").click("hive_component_frames1").type("hive_component_frames1no", "3");
        host.type("hive_component_framescontent", "honey").click("hive_component_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("hive_component_description", "spring").click("hive_component_button_save");
        assertEquals("Updated", AppHost.toast());
        // Going back refreshes the list header to the new count.
        assertEquals("7 - 1 components", count(host.back()));
        ActionRecord c = stored(hive).get(0);
        assertEquals("03/05/2024 Removed frames QueenExcluder 2 true 3 false honey spring " + apiary, String.join(" ",
                c.getActionDate(), c.getAction(), c.getUnit(), c.getType(), c.getComponentNo(), c.getFrames1(), c.getFrames1No(),
                c.getFrames2(), c.getFramesContent(), c.getDescription(), c.getApiaryId()));

        // Tapping the row reopens the form with the saved checkbox state restored.
        Records.tapRow(host, "hive_components_listView", 0);
        assertTrue(host.<CheckBox>view("hive_component_frames1").isChecked());
        Records.confirm(host.click("hive_component_button_delete"));
        assertEquals("7 - No components", count(host));
        assertEquals(0, stored(hive).size());
    }

    @Test
    public void printsAndExportsTheHiveComponents() throws Exception {
        Hives.apiary();
        String hive = Hives.hive("7", h -> { }).getId();
        ActionRecord component = new ActionRecord();
        component.setHiveId(hive);
        component.setActionDate("03/05/2024");
        component.setAction("Added");
        component.setUnit("pcs");
        component.setType("Super");
        component.setComponentNo("1");
        component.setFramesNo("10");
        component.setFrames2No("4");
        component.setDescription("new box");
        db(d -> d.insertHiveComponent(component));
        AppHost host = AppHost.open(HiveComponentsActivity.class, "hiveid", hive, "hiveno", "7");
        // Row 0 of the export is the header; row 1 joins number and unit as "1 pcs" and leaves
        // unset fields empty between the commas.
        assertEquals("7,03/05/2024,Added,1 pcs,Super,new box,,10,,4,,,,", Records.exported(host, "Hive components").get(1));
        // The print is HTML, with the title in bold and one entry per component.
        assertTrue(Records.printed(host).startsWith("<b>Hive components</b><br/>- Hive no.: 7; Date: 03/05/2024; Action: Added; "
                + "Number: 1 pcs; Type: Super; Description: new box; Details - Frames: 10; "));
    }
}
