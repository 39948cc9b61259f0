/*
 * Shows advice entries for the apiary chosen in preferences, built on each resume from
 * ApiaryDatabase queries: queen counts for past years, a hive count, forage sites for the current
 * month and inspections in the current month. loadAdvice refills adviceItems and then loads those
 * entries into the adapter. The tip, print and CSV menu actions all read that same list, so they
 * reflect the state at the last resume. Tapping an entry opens AssistantActivity with the entry's
 * title and detail. onCreateView must run before onResume, because it creates the list, adapter
 * and preferences that loadAdvice uses.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.AssistantAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.ForageSite;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.DateUtils2;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Assistant main screen
 */

public class AssistantFragment extends Fragment {

    /**
     * Host activity, used only to set the screen title; onDetach clears it so onResume skips the
     * call while the fragment is detached.
     */
    private TitleListener listener;
    /**
     * Created in onCreateView; supplies the current apiary id that every query in loadAdvice is
     * filtered by.
     */
    private AppPreferences session = null;
    private TextView zeroText;
    private ListView listView;
    private ArrayAdapter<Selection> adviceAdapter;
    /**
     * Working list filled by loadAdvice; the adapter receives the same entries, and print and
     * export read this list rather than the adapter.
     */
    private List<Selection> adviceItems;

    public AssistantFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TitleListener, otherwise attaching fails with a
        // RuntimeException.
        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for options-menu callbacks, without which onCreateOptionsMenu and
        // onOptionsItemSelected would not be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.assistant, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true to mark the event consumed; any other id falls through to
        // the default handling.
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        if (id == R.id.action_print) {
            printAdvice();
            return true;
        }
        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assistant, container, false);
        zeroText = (TextView) view.findViewById(R.id.assistant_zero);
        adviceItems = new ArrayList<>();
        adviceAdapter = new AssistantAdapter(getActivity(), R.layout.item_assistant);
        listView = (ListView) view.findViewById(R.id.assistant_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adviceAdapter);
        session = new AppPreferences(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_assistant));
        }
        // loadAdvice must run before the count below because it clears and refills adviceItems;
        // with 3 entries the text becomes "3 " followed by the assistant_no string.
        loadAdvice();
        if (adviceItems.size() == 0) {
            zeroText.setText(getString(R.string.assistant_zero));
        } else {
            zeroText.setText(adviceItems.size() + " " + getString(R.string.assistant_no));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Built when the fragment is constructed and attached to the list in onCreateView.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Selection item = (Selection) listView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), AssistantActivity.class);
                intent.putExtra("info", item.getTitle());
                String advice = item.getDetail();
                // Entries with an empty detail, such as the monthly inspection count, pass the
                // assistant_zero text as advice instead of a blank.
                if (advice.isEmpty()) {
                    advice = getString(R.string.assistant_zero);
                }
                intent.putExtra("advice", advice);
                startActivity(intent);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Shows the fixed assistant tip; OK only dismisses it and stores no preference, so the dialog
     * appears only when chosen from the menu.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.assistant_title);
        builder.setIcon(R.drawable.ic_assistant);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView text = dialogLayout.findViewById(R.id.tip_textView);
        text.setText(getString(R.string.assistant_tip));
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> { dialog.dismiss(); } );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Build table header
     */
    private String[] getHeaders() {
        // Two columns, in the same order as the cells buildRows adds for each entry.
        String[] headers = {
                getString(R.string.item_name),
                getString(R.string.item_description),};
        return headers;
    }

    /**
     * Build data for table
     */
    private List<List<String>> buildRows() {
        // One row per advice entry, title then detail, taken from adviceItems as left by the last
        // loadAdvice.
        List<List<String>> csvData = new ArrayList<>();
        for (Selection item : adviceItems) {
            List<String> row = new ArrayList<>();
            row.add(item.getTitle());
            row.add(item.getDetail());
            csvData.add(row);
        }
        return csvData;
    }

    /**
     * Build html with list entries
     */
    private String buildHtml() {
        // The bold heading is always present, so the result is never empty even when there are no
        // entries.
        String html = "<b>"+ getString(R.string.title_section_assistant)+"</b><br/>";
        if (adviceItems.size() != 0) {
            for (Selection item : adviceItems) {
                // Each entry becomes one line of the form "- title - detail" followed by a line
                // break.
                html = html + "- " + item.getTitle() + " - " + item.getDetail() + "<br/>";
            }
        }
        return html;
    }

    /**
     * Export table to CSV
     */
    private void exportCsv() {
        String title = getExportTitle();
        String[] headers = getHeaders();
        List<List<String>> rows = buildRows();
        // A null file is treated as a failed write and reported with a long toast; otherwise the
        // file is handed to FileSharer.
        File file = CsvFileWriter.writeCsvFile(getActivity(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /*
     * Export data to file name
     */
    private String getExportTitle() {
        // The assistant title string is used as the export name passed to CsvFileWriter.
        String title = getString(R.string.assistant_title);
        return title;
    }

    /**
     * Print (share) advice to html printer
     */
    private void printAdvice() {
        try {
            String html = buildHtml();
            // Because buildHtml always includes the heading, the adviceItems check is what
            // decides; with no entries a short toast shows assistant_zero instead of opening
            // PrintActivity.
            if (!adviceItems.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getActivity(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.assistant_zero),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Exception e) {
            // Any exception while building the text or starting the print activity ends in a
            // generic error toast.
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void loadAdvice() {
        // Comparison strings and a value handed unchanged to the database queries; SEASON and
        // HIVES hold the same "<" text.
        final String YEAR = "=";
        final String SEASON = "<";
        final String HIVES = "<";
        final String HIVES_FEW = "50";
        // Cleared first so repeated resumes do not pile up duplicate entries.
        adviceItems.clear();
        // The database stays open across every query below and is closed before the adapter is
        // refilled.
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        String apiaryId = session.getCurrentApiaryId();
        Calendar calendar = Calendar.getInstance();
        // Year and month come from the device clock; the month is two digits, for example March
        // gives "03", and is passed to listForages.
        String year = DateFormat.format("yyyy", calendar).toString();
        String month = DateFormat.format("MM", calendar).toString();
        // Queens for the previous year: with current year Y, the query receives Y-1 as text
        // together with the YEAR operator.
        int last = db.countQueensByYear(apiaryId, "" + (Integer.parseInt(year) - 1), YEAR);
        int actual;
        // Each count adds an entry only when it is non-zero, so a zero count leaves no row.
        if (last != 0) {
            Selection info = new Selection();
            info.setTitle(last + " " + getString(R.string.queens_title) + " " + getString(R.string.assistant_info1));
            info.setDetail(getString(R.string.assistant_advice1));
            // setCount stores a drawable resource id here rather than a number, and the adapter
            // receives it with the entry.
            info.setCount(R.drawable.ic_item_queens);
            adviceItems.add(info);
        }
        // actual holds Y-2 and is reused by the next two queries, which differ only in the
        // operator string passed.
        actual = Integer.parseInt(year) - 2;
        last = db.countQueensByYear(apiaryId, "" + actual, YEAR);
        if (last != 0) {
            Selection info = new Selection();
            info.setTitle(last + " " + getString(R.string.queens_title) + " " + getString(R.string.assistant_info2));
            info.setDetail(getString(R.string.assistant_advice2));
            info.setCount(R.drawable.ic_item_queens);
            adviceItems.add(info);
        }
        last = db.countQueensByYear(apiaryId, "" + actual, SEASON);
        if (last != 0) {
            Selection info = new Selection();
            info.setTitle(last + " " + getString(R.string.queens_title) + " " + getString(R.string.assistant_info3));
            info.setDetail(getString(R.string.assistant_advice3));
            info.setCount(R.drawable.ic_item_queens);
            adviceItems.add(info);
        }
        // Hive count using HIVES and HIVES_FEW as its comparison and value.
        int few = db.countStrongHives(apiaryId, HIVES, HIVES_FEW);
        if (few != 0) {
            Selection info = new Selection();
            info.setTitle(few + " " + getString(R.string.hives_title) + " " +getString(R.string.assistant_info4));
            info.setDetail(getString(R.string.assistant_advice4));
            info.setCount(R.drawable.ic_item_hives);
            adviceItems.add(info);
        }
        // One entry per forage site returned for the current month, in the ascending order
        // requested; an empty result adds nothing.
        List<ForageSite> sites = db.listForages(apiaryId, null, month, "ASC");
        for (ForageSite site : sites) {
            Selection info = new Selection();
            info.setTitle(getString(R.string.assistant_info5) + " " + site.getName());
            info.setDetail(getString(R.string.assistant_advice5));
            info.setCount(R.drawable.ic_item_forage);
            adviceItems.add(info);
        }
        // Inspections between the first and last day of the current month as given by DateUtils2;
        // the detail is left empty, so a tap shows assistant_zero.
        int inspections = db.countInspections(apiaryId, DateUtils2.getFirstDayOfMonth(), DateUtils2.getEndOfMonth());
        if (inspections != 0) {
            Selection info = new Selection();
            info.setTitle(inspections + " " + getString(R.string.assistant_info6));
            info.setDetail("");
            info.setCount(R.drawable.ic_item_inspections);
            adviceItems.add(info);
        }
        db.close();
        // Entries go into the adapter in the order built above, which is the order the list
        // displays.
        adviceAdapter.clear();
        for (Selection item : adviceItems) {
            adviceAdapter.add(item);
        }
    }


}
