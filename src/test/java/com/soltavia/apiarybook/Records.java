package com.soltavia.apiarybook;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.util.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import org.robolectric.shadows.ShadowDialog;

/** What the tests of the hive record screens (feedings, harvests, notes, to-dos...) share. */
final class Records {

    static <T> T db(Function<ApiaryDatabase, T> query) {
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        try {
            return query.apply(db);
        } finally {
            db.close();
        }
    }

    /** Stores a hive in the current apiary, as the hive screen does, and returns its id. */
    static String hive(String no) {
        HiveRecord hive = new HiveRecord();
        hive.setHiveNo(no);
        hive.setApiaryId(new AppPreferences(AppHost.app()).getCurrentApiaryId());
        return db(d -> d.insertHive(hive)).getId();
    }

    /** Taps the date field and picks the day in the date dialog (month 0-based). */
    static AppHost pickDate(AppHost host, String viewId, int year, int month, int day) {
        host.click(viewId);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.settle();
    }

    static AppHost choose(AppHost host, String spinnerId, int position) {
        host.<Spinner>view(spinnerId).setSelection(position);
        return host.settle();
    }

    /** Answers the dialog in front with its positive button ("Yes"). */
    static AppHost confirm(AppHost host) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.settle();
    }

    /** Picks a row of the list dialog in front (a filter). */
    static AppHost pick(AppHost host, int row) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
        return host.settle();
    }

    static AppHost tapRow(AppHost host, String listId, int row) {
        ListView list = host.view(listId);
        list.performItemClick(null, row, row);
        return host.settle();
    }

    /** Types into the search field of the toolbar, one query as the user types it. */
    static AppHost search(AppHost host, String text) {
        android.view.MenuItem item = host.<Toolbar>view("toolbar").getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        return host.settle();
    }

    /** The html handed to the print screen, after choosing print. */
    static String printed(AppHost host) {
        host.menu("action_print");
        if (!(host.top() instanceof PrintActivity)) {
            throw new AssertionError("print did not open, on " + host.top().getClass().getSimpleName());
        }
        return host.top().getIntent().getStringExtra("html");
    }

    /** The lines of the CSV file exported under the title, after choosing the export. */
    static List<String> exported(AppHost host, String title) throws IOException {
        File csv = new File(AppHost.app().getCacheDir(), "csv/CSV_" + title + ".csv");
        csv.delete();
        host.menu("action_csv_export");
        if (host.sent().isEmpty()) {
            throw new AssertionError("nothing shared");
        }
        return Files.readAllLines(csv.toPath());
    }
}
