package com.soltavia.apiarybook;

import static com.soltavia.apiarybook.Records.db;

import android.widget.ListView;

import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenRecord;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** What the tests of the hive screens (hives, details, state and history, components, census, labels, files) share. */
final class Hives {

    /** A new current apiary; returns its id. */
    static String apiary() {
        return MainActivityTest.addApiary("Hill").getId();
    }

    /** Stores a hive of the current apiary as the hive screen saves one; the consumer changes more fields. */
    static HiveRecord hive(String no, Consumer<HiveRecord> more) {
        HiveRecord hive = new HiveRecord();
        hive.setHiveNo(no);
        hive.setHiveDate("01/05/2024");
        hive.setFramesNo("10");
        hive.setHiveType("Langstroth");
        hive.setHiveState("Active");
        hive.setBeeStrength("50");
        hive.setBeeStrengthType("Medium");
        hive.setFlagged("false");
        hive.setStarred("false");
        hive.setLabel("");
        hive.setApiaryId(new AppPreferences(AppHost.app()).getCurrentApiaryId());
        more.accept(hive);
        return db(d -> d.insertHive(hive));
    }

    /** Puts a new queen into the hive, as the queen screen does. */
    static void queen(String hiveId, String name, String year) {
        Queen queen = new Queen();
        queen.setName(name);
        queen.setYear(year);
        queen.setState("Laying");
        queen.setApiaryId(new AppPreferences(AppHost.app()).getCurrentApiaryId());
        QueenRecord link = new QueenRecord();
        link.setQueenId(db(d -> d.insertQueen(queen)).getId());
        link.setHiveId(hiveId);
        link.setApiaryId(queen.getApiaryId());
        db(d -> d.insertHiveQueen(link));
    }

    static HiveRecord stored(String id) {
        return db(d -> d.findHive(id));
    }

    /** What the list view of the screen holds, in its order. */
    static List<Object> rows(AppHost host, String listId) {
        ListView list = host.view(listId);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }
}
