/*
 * Builds one timeline for the current apiary by merging beehives, pastoral trips, harvests,
 * treatments, veterinary checks, notes, to-dos and feedings read from ApiaryDatabase, sorted
 * newest first, and can print it or export it as CSV. loadTimeline, run from each onResume, turns
 * every record into a Selection holding a title, the raw date text as detail, a parsed date and an
 * icon resource, then sorts the list and refills the adapter. The shared timelineItems list feeds
 * the count message, the print HTML and the CSV rows. onCreateView must run before onResume
 * because it creates appPrefs, the adapter and the list.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.TimelineAdapter;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.model2.Feeding;
import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.model2.HiveTransport;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.model2.Task;
import com.soltavia.apiarybook.model2.TreatmentRecord;
import com.soltavia.apiarybook.model2.HarvestRecord;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.database.ApiaryDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The timeline is read-only: its rows have no click listener and the add button only shows a hint
 * toast.
 */
public class TimelineFragment extends Fragment {
    // Class variables
    private TitleListener listener;
    /**
     * Created in onCreateView; supplies the current apiary id for every query and stores the tip
     * flag.
     */
    private AppPreferences appPrefs = null;
    /**
     * Refilled item by item at the end of loadTimeline after sorting.
     */
    private ArrayAdapter<Selection> adapter;
    /**
     * Rebuilt on each load and read by onResume, buildPrintHtml and buildCsvRows, so exports match
     * what is shown.
     */
    private List<Selection> timelineItems;

    // UI references
    private TextView zeroText;
    private Button addButton;
    private ListView listView;

    public TimelineFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TitleListener, otherwise attaching fails.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the timeline menu is inflated, which supplies the tip, print and CSV export items
        // handled below.
        inflater.inflate(R.menu.timeline, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_timeline,
                container, false);

        // Initialize UI references
        zeroText = rootView
                .findViewById(R.id.timeline_zero);
        addButton = rootView
                .findViewById(R.id.timeline_button_add);
        addButton.setOnClickListener(v -> {
            onAddClicked(v);
        });

        // Initialize the list and the list adapter
        timelineItems = new ArrayList<>();
        // Only the context and the row layout are passed; loadTimeline adds the items.
        adapter = new TimelineAdapter(getActivity(),
                R.layout.item_timeline);

        // Initialize the list view
        listView = rootView.findViewById(R.id.timeline_listView);
        // No item click listener is set, so tapping a row does nothing.
        listView.setAdapter(adapter);

        // Initialize the preferences
        appPrefs = new AppPreferences(getActivity());

        // Show the tip first time
        if (!appPrefs.getTimelineTip()) {
            // The tip keeps appearing on each view creation until its OK button stores the flag.
            showTipDialog();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.setTitle(
                    getString(R.string.title_section_timeline));
        }

        // Load the timeline
        loadTimeline();

        // Show the item count
        if (timelineItems.size() == 0) {
            // The count is taken after loadTimeline has rebuilt timelineItems, so it always
            // reflects the fresh list.
            zeroText.setText(getString(R.string.timeline_zero));
        } else {
            // Example: 12 merged records give "12 " followed by the timeline_no string.
            zeroText.setText(timelineItems.size() + " "
                    + getString(R.string.timeline_no));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Process menu item selection
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        } else if (id == R.id.action_print) {
            printTimeline();
            return true;
        } else if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }

        // Default processor
        return super.onOptionsItemSelected(item);
    }

    /**
     * FRAGMENT METHODS
     */

    private void loadTimeline() {
        // Open the database and load the records
        String apiary = appPrefs.getCurrentApiaryId();
        // Every query below is filtered by this apiary id; the remaining null arguments are passed
        // through unchanged.
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        // Each list's own order does not matter, because all items are re-sorted by date before
        // display.
        List<HiveCensus> beehives = db
                .listBeehives(apiary, null, null, null,
                        "DESC");
        List<Task> todos = db
                .listTodos(apiary, null, null, null, null,
                        null, null, null);
        List<HiveTransport> trips = db
                .listPastoralTrips(apiary, null, null,
                        null, null);
        List<HarvestRecord> harvests = db
                .listHarvests(apiary, null, null, null, null,
                        null);
        List<TreatmentRecord> treatments = db
                .listTreatments(apiary, null, null, null,
                        null, null);
        List<InspectionRecord> vetChecks = db
                .listVeterinaryChecks(apiary, null, null,
                        null, null, null);
        List<Note> notes = db.listNotes(apiary, null,
                null, null, null, null, "DESC");
        List<Feeding> feedings = db.listFeedings(apiary,
                null, null, null, null, null, null,
                "DESC");
        // The database is closed once all eight lists are read, before any items are built.
        db.close();

        // Load the list and the list adapter
        timelineItems.clear();

        // Add beehives
        for (HiveCensus b : beehives) {
            Selection item = new Selection();
            item.setTitle(getString(R.string.beehive_title) + " "
                    + b.getInitialNo() + " " + b.getDescription());
            // The detail keeps the raw date text, which becomes the date column in print and CSV
            // output.
            item.setDetail(b.getBeehiveDate());
            // If parseDate returns null for this text, the comparator below places the item after
            // all dated items.
            item.setDate(DateUtils2.parseDate(b.getBeehiveDate()));
            // setCount receives a drawable resource id here, marking the record type of the row.
            item.setCount(R.drawable.ic_item_beehives);
            timelineItems.add(item);
        }

        // Add Pastoral trips
        for (HiveTransport t : trips) {
            Selection item = new Selection();
            item.setTitle(getString(R.string.pastoral_trip_title) + " "
                    + t.getDepartureCounty() + " "
                    + t.getDestinationCounty());
            item.setDetail(t.getDepartureDate());
            item.setDate(DateUtils2.parseDate(t.getDepartureDate()));
            item.setCount(R.drawable.ic_item_pastoral_trips);
            timelineItems.add(item);
        }

        // Add harvests
        for (HarvestRecord h : harvests) {
            Selection item = new Selection();
            item.setTitle(getString(R.string.harvest_title) + " "
                    + h.getDescription());
            item.setDetail(h.getHarvestDate());
            item.setDate(DateUtils2.parseDate(h.getHarvestDate()));
            item.setCount(R.drawable.ic_item_harvests);
            timelineItems.add(item);
        }

        // Add treatments
        for (TreatmentRecord t : treatments) {
            Selection item = new Selection();
            item.setTitle(getString(R.string.treatment_title) + " "
                    + t.getDisease() + " " + t.getProduct());
            item.setDetail(t.getTreatmentDate());
            item.setDate(DateUtils2.parseDate(t.getTreatmentDate()));
            item.setCount(R.drawable.ic_item_treatments);
            timelineItems.add(item);
        }

        // Add veterinary checks
        for (InspectionRecord v : vetChecks) {
            Selection item = new Selection();
            item.setTitle(getString(R.string.veterinary_check_title)
                    + " " + v.getExamined() + " " + v.getCondition());
            item.setDetail(v.getCheckDate());
            item.setDate(DateUtils2.parseDate(v.getCheckDate()));
            item.setCount(R.drawable.ic_item_veterinary_checks);
            timelineItems.add(item);
        }

        // Add notes
        for (Note n : notes) {
            Selection item = new Selection();
            item.setTitle(
                    getString(R.string.note_title) + " " + n.getTitle());
            item.setDetail(n.getNoteDate());
            item.setDate(DateUtils2.parseDate(n.getNoteDate()));
            item.setCount(R.drawable.ic_item_notes);
            timelineItems.add(item);
        }

        // Add to-dos
        for (Task t : todos) {
            Selection item = new Selection();
            item.setTitle(getString(R.string.todo_title) + " "
                    + t.getDescription());
            item.setDetail(t.getStartDate());
            item.setDate(DateUtils2.parseDate(t.getStartDate()));
            item.setCount(R.drawable.ic_item_todolist);
            timelineItems.add(item);
        }

        // Load the feeding types
        String[] categoryTitles = getResources().getStringArray(
                R.array.food_type_titles);
        String[] categoryVals = getResources().getStringArray(
                R.array.food_type_values);
        String[] unitTitles = getResources().getStringArray(
                R.array.feeding_unit_titles);
        String[] unitVals = getResources().getStringArray(
                R.array.feeding_unit_values);
        List<String> unitValList = Arrays.asList(unitVals);
        List<String> catValList = Arrays
                .asList(categoryVals);

        // Add feedings
        for (Feeding f : feedings) {
            // Add the food type
            Selection item = new Selection();
            String title = "";
            int pos = catValList.indexOf(f.getFoodType());
            if (pos != -1) {
                title = categoryTitles[pos] + " ";
            }

            // Add the food amount and unit
            title = title + f.getQuantity();
            pos = unitValList.indexOf(f.getUnit());
            if (pos != -1) {
                title = title + " "
                        + unitTitles[pos];
            }
            item.setTitle(getString(R.string.feeding_title) + " "
                    + title);
            item.setDetail(f.getFeedingDate());
            item.setDate(DateUtils2.parseDate(f.getFeedingDate()));
            item.setCount(R.drawable.ic_item_feeding);
            timelineItems.add(item);
        }

        // Sort the timeline items
        Collections.sort(timelineItems,
                new Comparator<Selection>() {

                    @Override
                    public int compare(Selection lhs,
                                       Selection rhs) {
                        // Items without a date go after all dated items. Collections.sort is stable,
                        // so equal items keep the order they were added in: beehives, trips,
                        // harvests, treatments, checks, notes, to-dos, feedings.
                        if (lhs.getDate() == null) {
                            return rhs.getDate() == null ? 0 : 1;
                        }
                        if (rhs.getDate() == null) {
                            return -1;
                        }
                        // Comparing rhs to lhs reverses the natural order, so a later date sorts
                        // before an earlier one and the newest item comes first.
                        return rhs.getDate()
                                .compareTo(lhs.getDate());
                    }
                });

        // Load the timeline list and adapter
        adapter.clear();
        for (Selection item : timelineItems) {
            adapter.add(item);
        }
    }

    /*
     * CLICK LISTENERS
     */

    private void onAddClicked(View v) {
        // The timeline creates no records of its own, so this button only shows a descriptive
        // message.
        Toast.makeText(getActivity(), getString(R.string.timeline_desc),
                Toast.LENGTH_SHORT).show();
    }

    private void onTipOkClicked(DialogInterface dialog, int which) {
        // Stores the flag so the tip no longer appears automatically when the view is created.
        appPrefs.setTimelineTip(true);
        dialog.dismiss();
    }

    /**
     * UTILITY METHODS
     */

    private String buildPrintHtml() {
        String printBody = "";
        // An empty timeline yields an empty string, which printTimeline treats as nothing to
        // print.
        if (timelineItems.size() != 0) {
            // Load the timeline rows
            for (Selection item : timelineItems) {
                // Each line is the raw date text, a colon and the HTML-encoded title, so
                // characters such as < in a description show as text instead of markup.
                printBody += item.getDetail()
                        + ": " + TextUtils.htmlEncode(item.getTitle()) + "<br/>";
            }
        }
        return printBody;
    }

    private void printTimeline() {
        try {
            // If the list is empty, do not load the print activity
            String html = buildPrintHtml();
            // Unlike the reports print, an empty result here means the timeline has no items.
            if (!TextUtils.isEmpty(html)) {
                // Start the print activity
                Intent intent;
                intent = new Intent(getActivity(),
                        PrintActivity.class);
                intent.putExtra(
                        "html",
                        html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.timeline_zero),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while building the HTML or starting PrintActivity shows a generic
            // error toast.
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showTipDialog() {
        // Build and show the tip dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.timeline_title);
        builder.setIcon(R.drawable.ic_timeline);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog attaches the view through setView.
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipTextView = dialogView
                .findViewById(R.id.tip_textView);
        tipTextView.setText(
                getString(R.string.timeline_tip));
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_ok,
                (dialog, which) -> {
                    onTipOkClicked(dialog, which);
                });
        builder.create().show();
    }

    /**
     * The two headers match the detail then title order of each row in buildCsvRows.
     */
    private String[] timelineColumnHeaders() {
        return new String[] {
                getString(R.string.dashboard_date),
                getString(R.string.item_description)
        };
    }

    private List<List<String>> buildCsvRows() {
        List<List<String>> rows = new ArrayList<>();
        for (Selection item : timelineItems) {
            List<String> row = new ArrayList<>();
            // The date column holds the unparsed date text, in the same sorted order as the list
            // on screen.
            row.add(item.getDetail());
            row.add(item.getTitle());
            rows.add(row);
        }
        return rows;
    }

    private String getTimelineTitle() {
        return getString(R.string.timeline_title);
    }

    private void exportCsv() {
        String reportTitle = getTimelineTitle();
        String[] colNames = timelineColumnHeaders();
        List<List<String>> dataRows = buildCsvRows();
        // A null result is treated as a failed write and reported with a long error toast.
        File csvFile = CsvFileWriter.writeCsvFile(getActivity(),reportTitle, colNames, dataRows);
        if (csvFile != null) {
            // Only a file that was written successfully is offered for sharing.
            FileSharer.shareFile(getActivity(), csvFile);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error),
                    Toast.LENGTH_LONG).show();
        }
    }
}
