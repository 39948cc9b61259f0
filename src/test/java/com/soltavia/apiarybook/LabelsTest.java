/*
 * Robolectric tests of the label screens, reached from the hives menu and from the drawer section.
 * They cover the form's required name, the colour choice and its preview, and updating and
 * deleting a label. They also cover search, print and export on both list screens. count reads the
 * header text and stored reads all labels back from the database. label() stores a label with a
 * description built from its name.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.ColorTag;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The labels screen of the hives, the labels section and the label form. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    private static String count(AppHost host) {
        return host.<TextView>view("labels_zero").getText().toString();
    }

    private static List<ColorTag> stored() {
        // Passes "DESC" as the order and null as the other argument.
        return db(d -> d.listLabels("DESC", null));
    }

    private static void label(String name, String color) {
        ColorTag label = new ColorTag();
        label.setName(name);
        label.setDescription("for " + name);
        label.setColor(color);
        db(d -> d.insertLabel(label));
    }

    @Test
    public void addsALabelFromTheHivesThenEditsAndDeletesIt() {
        Hives.apiary();
        AppHost host = section("nav_hives").menu("action_labels");
        assertEquals("No labels", count(host));
        // Saving an empty form is refused with "Name is required".
        host.click("labels_button_add").click("label_button_save");
        assertEquals("Name is required", AppHost.toast());
        // Colour position 3 is stored as the name "Blue" and shown as a preview whose background
        // is Color.BLUE.
        Records.choose(host.type("label_name", "Queenless"), "label_color", 3).click("label_button_save");
        assertEquals("Saved", AppHost.toast());
        assertEquals(Color.BLUE, ((ColorDrawable) host.view("label_color_preview").getBackground()).getColor());
        // A second save on the same form updates the saved label and reports "Updated".
        host.type("label_description", "needs a queen").click("label_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("1 labels", count(host.back()));
        ColorTag l = stored().get(0);
        assertEquals("Queenless needs a queen Blue", l.getName() + " " + l.getDescription() + " " + l.getColor());

        Records.tapRow(host, "labels_listView", 0);
        assertEquals("Queenless", host.<TextView>view("label_name").getText().toString());
        // Delete asks for confirmation; after it the list is empty and the table holds no label.
        Records.confirm(host.click("label_button_delete"));
        assertEquals("No labels", count(host));
        assertEquals(0, stored().size());
    }

    @Test
    public void theHivesLabelsScreenSearchesPrintsAndExports() throws Exception {
        Hives.apiary();
        label("Queenless", "Red");
        label("Swarm risk", "Teal");
        AppHost host = section("nav_hives").menu("action_labels");
        assertEquals("2 labels", count(host));
        // Searching "Swarm" leaves one label, and the export and print that follow show only that
        // label.
        assertEquals("1 labels", count(Records.search(host, "Swarm")));
        // Export columns are name, description and colour; the print orders them name, colour,
        // description.
        assertEquals("Swarm risk,for Swarm risk,Teal", Records.exported(host, "Labels").get(1));
        assertEquals("<b>Labels</b><br/>- Name: Swarm risk; Colour: Teal; Description: for Swarm risk<br/>", Records.printed(host));
    }

    @Test
    public void theLabelsSectionSearchesPrintsExportsAndOpensTheForm() throws Exception {
        Hives.apiary();
        label("Queenless", "Red");
        label("Swarm risk", "Teal");
        AppHost host = section("nav_labels");
        assertEquals("Labels", host.title());
        assertEquals("2 labels", count(host));
        // Here "Queen" matches only Queenless, and the section prints and exports that one label.
        assertEquals("1 labels", count(Records.search(host, "Queen")));
        assertEquals("Queenless,for Queenless,Red", Records.exported(host, "Labels").get(1));
        assertEquals("<b>Labels</b><br/>- Name: Queenless; Colour: Red; Description: for Queenless<br/>", Records.printed(host));
        Records.tapRow(host.back(), "labels_listView", 0);
        assertEquals("for Queenless", host.<TextView>view("label_description").getText().toString());
        host.back().click("labels_button_add");
        // The add button opens an empty form even after another label was opened.
        assertEquals("", host.<TextView>view("label_name").getText().toString());
        host.type("label_name", "Weak").click("label_button_save").back();
        // A label saved with only a name is stored, and it comes first in the list read back.
        assertEquals("Weak", stored().get(0).getName());
    }
}
