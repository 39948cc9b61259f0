/*
 * Tests ApiaryDatabase under Robolectric against the test application context, opening the
 * database before each test and closing it after. The test inserts an apiary and lists it. It then
 * adds hives under that apiary and under another apiary id, checks that listHives filters by
 * apiary and sorts, and checks that deleteHive removes one hive.
 */
package com.soltavia.apiarybook.database;

import static org.junit.Assert.assertEquals;

import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.HiveRecord;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiaryDatabaseTest {

    private ApiaryDatabase db;

    @Before
    public void setUp() {
        db = new ApiaryDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Fills every hive field and returns what insertHive gives back, whose id the test later
     * parses as an int for deleteHive.
     */
    private HiveRecord hive(String apiaryId, String no, String strength) {
        HiveRecord hive = new HiveRecord();
        hive.setHiveNo(no);
        hive.setHiveDate("2024-05-01");
        hive.setBeeStrength(strength);
        hive.setApiaryId(apiaryId);
        hive.setFlagged("false");
        hive.setStarred("false");
        hive.setLabel("");
        return db.insertHive(hive);
    }

    @Test
    public void apiaryAndHivesAreStoredListedAndDeleted() {
        Apiary apiary = new Apiary();
        apiary.setApiary("Home");
        apiary.setAddress("Hill road");
        Apiary saved = db.insertApiary(apiary);
        // Relies on the apiary inserted just above being the first in the list.
        assertEquals("Home", db.listApiaries().get(0).getApiary());

        hive(saved.getId(), "2", "9");
        HiveRecord second = hive(saved.getId(), "1", "10");
        // This hive belongs to another apiary id, so listHives for saved must leave it out, which
        // is why the count below is 2 and not 3.
        hive("other", "3", "5");

        // strength sorts as a number: 10 after 9
        List<HiveRecord> hives = db.listHives(saved.getId(), "beestrength", "ASC");
        assertEquals(2, hives.size());
        assertEquals("2", hives.get(0).getHiveNo());
        assertEquals("1", hives.get(1).getHiveNo());

        // After hive 1 is removed, only hive 2 should remain for this apiary, and the hive under
        // "other" still stays out.
        db.deleteHive(Integer.parseInt(second.getId()));
        hives = db.listHives(saved.getId(), "hiveno", "ASC");
        assertEquals(1, hives.size());
        assertEquals("2", hives.get(0).getHiveNo());
    }
}
