/*
 * Tests of the inventory section and its form. They cover adding an item with a required date and
 * a category, editing and deleting one, and filtering by category. They also cover search, print
 * and export. inventory() creates the current apiary and opens the section, and it sets the apiary
 * field that item() and stored() use, so it must run first in each test.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.soltavia.apiarybook.model2.InventoryItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private static String apiary;

    private static void item(String date, String category, String name, String quantity) {
        InventoryItem i = new InventoryItem();
        i.setInventoryDate(date);
        i.setCategory(category);
        i.setItem(name);
        i.setQuantity(quantity);
        i.setDescription("shed");
        i.setApiaryId(apiary);
        db(d -> d.insertInventory(i));
    }

    private static List<InventoryItem> stored() {
        // Lists the current apiary's items in "ASC" order with the other filters null, so get(0)
        // is the first item in the tests with one item.
        return db(d -> d.listInventory(apiary, null, null, null, null, null, "ASC"));
    }

    private static AppHost inventory() {
        apiary = MainActivityTest.addApiary("Hill").getId();
        return section("nav_inventory");
    }

    @Test
    public void addsAnInventoryItemWithADate() {
        AppHost host = inventory().click("inventories_button_add");
        // The name alone is not enough: saving without a date is refused with a toast.
        host.type("inventory_item", "Smoker").click("inventory_button_save");
        assertEquals("Please choose a date", AppHost.toast());
        // Month 4 in the zero-based picker is stored as month 05, day first.
        Records.pickDate(host, "inventory_date", 2024, 4, 2);
        // Category position 2 is stored as "Tools"; the open item later shows Clothing at position
        // 3.
        Records.choose(host, "inventory_categories_spinner", 2);
        host.type("inventory_quantity", "2").click("inventory_button_save");
        assertEquals("Saved", AppHost.toast());
        // Saving again on the same form updates the record it saved, so the description change
        // reports "Updated".
        host.type("inventory_description", "one spare").click("inventory_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 items"));
        InventoryItem i = stored().get(0);
        assertEquals("02/05/2024 Tools Smoker 2 one spare", String.join(" ", i.getInventoryDate(), i.getCategory(), i.getItem(),
                i.getQuantity(), i.getDescription()));
    }

    @Test
    public void opensAnItemToEditAndDeletesIt() {
        AppHost host = inventory();
        item("03/04/2024", "Clothing", "Veil", "1");
        // The item was stored after the section opened; the all action is run before row 0 is
        // tapped, and the form then shows the stored date and name.
        Records.tapRow(host.menu("action_inventory_all"), "inventories_listView", 0);
        assertEquals("03/04/2024 Veil", host.<TextView>view("inventory_date").getText() + " " + host.<TextView>view("inventory_item").getText());
        assertEquals(3, host.<Spinner>view("inventory_categories_spinner").getSelectedItemPosition());
        // Only the quantity changes; the save updates the stored row in place, so the table still
        // holds one item.
        host.type("inventory_quantity", "3").click("inventory_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("3", stored().get(0).getQuantity());
        Records.confirm(host.click("inventory_button_delete"));
        assertTrue(host.screenText().contains("No inventory items"));
        assertEquals(0, stored().size());
    }

    @Test
    public void filtersItemsByCategorySearchesPrintsAndExports() throws Exception {
        AppHost host = inventory();
        item("03/04/2024", "Clothing", "Veil", "1");
        item("05/04/2024", "Tools", "Smoker", "2");
        item("06/04/2024", "Tools", "Hive tool", "4");
        assertTrue(host.menu("action_inventory_all").screenText().contains("3 items"));
        // Category position 2 filters to Tools and the header puts the category in front of the
        // count.
        assertTrue(Records.pick(host.menu("action_inventory_category"), 2).screenText().contains("Tools - 2 items"));
        // Lower-case "smok" still finds "Smoker", so search ignores case; the header keeps the
        // category filter, leaving one of the two tools.
        assertTrue(Records.search(host, "smok").screenText().contains("Tools - 1 items\nSmoker"));
        // The export row at index 1 is Smoker, the one item left by the filter and search, with
        // columns date, category, item, quantity and description.
        assertEquals("05/04/2024,Tools,Smoker,2,shed", Records.exported(host, "Inventory").get(1));
        assertEquals("<b>Inventory</b><br/>- Date: 05/04/2024; Category: Tools; Item: Smoker; Quantity: 2; Description: shed<br/>",
                Records.printed(host));
    }
}
