/*
 * Tests the apiary's forage sites: adding with latitude and longitude checks, editing and
 * deleting, search, print, export, the graph, and the map that draws the apiary with its sites and
 * lets a site's position be picked. Each test first stores the apiary Hill in the static field.
 * forage() inserts a Tilia fixture with fixed months, type, source and distance into it, and the
 * two stored() helpers read the sites back from the database. The map is checked through the list
 * of drawn entries that Maps.ready returns.
 */
package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.ApiariesFragmentTest.section;
import static com.soltavia.apiarybook.Records.db;
import static com.soltavia.apiarybook.ReportsTest.last;
import static com.soltavia.apiarybook.ReportsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;

import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.ForageSite;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForagesTest {

    /**
     * The whole Apiary is kept, not only its id, so the map test can give it coordinates and save
     * it back.
     */
    private static Apiary apiary;

    /**
     * As the listing test shows, month parts 1 and 3 are exported and printed as Early and Late:
     * 06 part 1 becomes Early June, 07 part 3 Late July.
     */
    private static void forage(String name, String lat, String lon) {
        ForageSite f = new ForageSite();
        f.setName(name);
        f.setScientificName("Tilia");
        f.setStartMonth("06");
        f.setStartMonthPart("1");
        f.setEndMonth("07");
        f.setEndMonthPart("3");
        f.setType("Tree");
        f.setSource("Nectar");
        f.setDistance("800");
        f.setLatitude(lat);
        f.setLongitude(lon);
        f.setDescription("by the road");
        f.setApiaryId(apiary.getId());
        db(d -> d.insertForage(f));
    }

    private static List<ForageSite> stored() {
        return db(d -> d.listForages(apiary.getId(), null, null, "ASC"));
    }

    private static ForageSite stored(String name) {
        // Takes the first site with the name; get() throws if none was stored.
        return stored().stream().filter(f -> f.getName().equals(name)).findFirst().get();
    }

    @Test
    public void addsAForageSiteWhosePlaceIsValid() {
        apiary = MainActivityTest.addApiary("Hill");
        AppHost host = section("nav_forages").click("forages_button_add");
        // Spinner positions count from zero: start month 5 and end month 6 are stored as 06 and
        // 07, end part 2 as 3, type 3 as Crop and source 2 as Pollen.
        Records.choose(host, "forage_start_month", 5);
        Records.choose(host, "forage_end_month", 6);
        Records.choose(host, "forage_end_month_part", 2);
        Records.choose(host, "forage_type", 3);
        Records.choose(host, "forage_source", 2);
        // A longitude of 200 fails the check and blocks the save; once it is 25.1 the site is
        // saved.
        host.type("forage_name", "Rapeseed").type("forage_latitude", "45.5").type("forage_longitude", "200").click("forage_button_save");
        assertEquals("Invalid latitude, Invalid longitude", AppHost.toast());
        host.type("forage_longitude", "25.1").type("forage_distance", "900").click("forage_button_save");
        assertEquals("Saved", AppHost.toast());
        host.type("forage_description", "south field").click("forage_button_save");
        assertEquals("Updated", AppHost.toast());

        assertTrue(host.back().screenText().contains("1 forage sites"));
        ForageSite f = stored().get(0);
        assertEquals("06 1 07 3 Crop Pollen Rapeseed 900 45.5 25.1 south field", String.join(" ", f.getStartMonth(), f.getStartMonthPart(),
                f.getEndMonth(), f.getEndMonthPart(), f.getType(), f.getSource(), f.getName(), f.getDistance(), f.getLatitude(),
                f.getLongitude(), f.getDescription()));
    }

    @Test
    public void opensAForageSiteToEditAndDeletesIt() {
        apiary = MainActivityTest.addApiary("Hill");
        forage("Lime", "", "");
        AppHost host = Records.tapRow(section("nav_forages"), "forages_listView", 0);
        assertEquals("Lime Tilia", text(host, "forage_name") + " " + text(host, "forage_scientific"));
        // The stored start month 06 selects position 5, and source Nectar selects position 1.
        assertEquals("5 1", host.<Spinner>view("forage_start_month").getSelectedItemPosition() + " "
                + host.<Spinner>view("forage_source").getSelectedItemPosition());
        host.type("forage_distance", "300").click("forage_button_save");
        assertEquals("Updated", AppHost.toast());
        assertEquals("300", stored().get(0).getDistance());
        Records.confirm(host.click("forage_button_delete"));
        assertTrue(host.screenText().contains("No forage sites"));
        assertEquals(0, stored().size());
    }

    @Test
    public void listsSearchesPrintsAndExportsTheForageSites() throws Exception {
        apiary = MainActivityTest.addApiary("Hill");
        forage("Lime", "45.5", "25.1");
        forage("Acacia", "", "");
        AppHost host = section("nav_forages");
        assertTrue(host.screenText().contains("2 forage sites"));
        // The lower-case query lim still finds Lime.
        assertTrue(Records.search(host, "lim").screenText().contains("1 forage sites\nLime"));
        assertEquals("Early June,Late July,Lime,Tilia,Tree,Nectar,800,45.5,25.1,by the road", Records.exported(host, "Forages").get(1));
        assertEquals("<b>Forages</b><br/>- Start: Early June; End: Late July; Name: Lime; Scientific name: Tilia; Type: Tree; Source: Nectar; "
                + "Distance: 800; Latitude: 45.5; Longitude: 25.1; Description: by the road<br/>", Records.printed(host));
        assertEquals(ForagesGraphActivity.class, host.back().menu("action_graph").top().getClass());
    }

    @Test
    public void mapShowsTheApiaryWithItsForagesAndPicksTheSiteOfAForage() throws Exception {
        apiary = MainActivityTest.addApiary("Hill");
        apiary.setLatitude("45.5");
        apiary.setLongitude("25.1");
        db(d -> d.updateApiary(apiary));
        forage("Lime", "45.52", "25.12");
        forage("Acacia", "", "");
        AppHost host = section("nav_forages").menu("action_map");
        List<String> drawn = Maps.ready(host);
        // Acacia has no coordinates, so only the apiary and Lime are drawn.
        assertEquals(Arrays.asList("Hill 45.5,25.1", "Lime 45.52,25.12"), drawn);
        Records.pick(host.menu("action_type"), 1);
        // The same list keeps growing: choosing map type position 1 appends the entry type 2 after
        // the two markers.
        assertEquals("type 2", drawn.get(2));

        // Row 1 is Acacia, whose map opens in edit mode with its name.
        Records.tapRow(host.back(), "forages_listView", 1).click("forage_button_map");
        assertEquals("edit Acacia", host.top().getIntent().getStringExtra("mode") + " " + host.top().getIntent().getStringExtra("name"));
        Maps.ready(host);
        // A maps app is installed so the later action_maps item has an app to take its geo intent.
        AppHost.installApp("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo");
        // Tapping the map fills the form's latitude and longitude, which the save then stores.
        Maps.tap(host, 45.25, 24.75);
        assertEquals("45.25 24.75", text(host, "forage_latitude") + " " + text(host, "forage_longitude"));
        host.click("forage_button_save");
        assertEquals("45.25", stored("Acacia").getLatitude());

        host.click("forage_button_map");
        // Reopened in edit mode for Acacia, the map draws only that site, at its new position.
        assertEquals(Arrays.asList("Acacia 45.25,24.75"), Maps.ready(host));
        // The maps item sends a geo URI with a query of the site's coordinates and its name in
        // brackets.
        assertEquals("geo:0,0?q=45.25,24.75(Acacia)", last(host.menu("action_maps").sent()).getData().toString());
    }
}
