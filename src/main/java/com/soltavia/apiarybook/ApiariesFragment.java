/*
 * Shows the user's apiaries as a list and lets them add one, open one for editing, print them or
 * export them to CSV. Each time the fragment resumes, reload() reads all apiaries from
 * ApiaryDatabase into the apiaries field and the adapter, and updates the count text. The print
 * and export actions then build their output from that same field. Adding an apiary is blocked
 * once one exists unless SubscriptionHelper reports an active subscription. The host activity must
 * implement TitleListener, which receives the screen title on each resume.
 */
package com.soltavia.apiarybook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltavia.apiarybook.adapter.ApiaryAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;
import com.soltavia.apiarybook.util.SubscriptionHelper;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApiariesFragment extends Fragment {

    /**
     * Adapter behind the ListView; reload() clears it and refills it from apiaries, so the two
     * hold the same items in the same order.
     */
    private ArrayAdapter<Apiary> adapter;
    /**
     * Apiaries as last read from the database. It starts empty in onCreateView and is replaced on
     * every reload(), and print, export and the add limit all read it.
     */
    private List<Apiary> apiaries;

    private TitleListener listener;
    /**
     * Preferences that store whether the tip dialog has been confirmed; created in onCreateView
     * and used again by onTipConfirmed.
     */
    private AppPreferences helper = null;

    private Button addButton;
    private TextView zeroText;
    private ListView listView;

    /**
     * Header row for the CSV export; its eight entries must stay in the same order as the cells
     * added in buildExportRows.
     */
    private String[] apiaryColumnTitles() {
        return new String[]{
                getString(R.string.apiary_title) + " " + getString(R.string.apiary_name),
                getString(R.string.apiary_address),
                getString(R.string.apiary_latitude),
                getString(R.string.apiary_longitude),
                getString(R.string.apiary_description),
                getString(R.string.apiary_owner_title) + " " + getString(R.string.apiary_owner),
                getString(R.string.apiary_owner_title) + " " + getString(R.string.apiary_owner_address),
                getString(R.string.apiary_owner_title) + " " + getString(R.string.apiary_owner_phone)
        };
    }

    /**
     * Builds one eight-cell row per apiary from the current list, in header order. With no
     * apiaries it returns an empty list, so the file would hold only the header.
     */
    private List<List<String>> buildExportRows() {
        List<List<String>> result = new ArrayList<>();

        for (Apiary apiary : apiaries) {
            List<String> row = new ArrayList<>();
            row.add(apiary.getApiary());
            row.add(apiary.getAddress());
            row.add(apiary.getLatitude());
            row.add(apiary.getLongitude());
            row.add(apiary.getDescription());
            row.add(apiary.getOwner());
            row.add(apiary.getOwnerAddress());
            row.add(apiary.getOwnerPhone());
            result.add(row);
        }
        return result;
    }

    /**
     * Writes the header and rows to a file named from exportTitle() and hands it to the share
     * sheet. A null file from CsvFileWriter is treated as failure and shown as an error toast.
     */
    private void exportCsv() {
        String title = exportTitle();
        String[] header = apiaryColumnTitles();
        List<List<String>> data = buildExportRows();

        File file = CsvFileWriter.writeCsvFile(getActivity(), title, header, data);
        if (file != null) {
            FileSharer.shareFile(getActivity(), file);
        } else {
            Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    private String exportTitle() {
        return getString(R.string.apiaries_title);
    }

    /**
     * Opens PrintActivity with the generated HTML, or shows the "no apiaries" text when the list
     * is empty. Any exception while building or starting the activity becomes an error toast
     * instead of a crash.
     */
    private void print() {
        try {
            String html = buildPrintHtml();

            if (!apiaries.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent i = new Intent(getActivity(), PrintActivity.class);
                i.putExtra("html", html);
                startActivity(i);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.apiaries_zero),
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Concatenates a bold title and one "- label: value; ..." line per apiary, separated by <br/>.
     * Field values go in as they are. Unlike the CSV, this output also includes the owner id and
     * lists the fields in a different order.
     */
    private String buildPrintHtml() {
        String html = "<b>" + getString(R.string.apiaries_title) + "</b><br/>";

        for (Apiary apiary : apiaries) {
            html += "- ";
            html += getString(R.string.apiary_name) + ": " + apiary.getApiary() + "; ";
            html += getString(R.string.apiary_address) + ": " + apiary.getAddress() + "; ";
            html += getString(R.string.apiary_owner_title) + " - ";
            html += getString(R.string.apiary_owner) + ": " + apiary.getOwner() + "; ";
            html += getString(R.string.apiary_owner_address) + ": " + apiary.getOwnerAddress() + "; ";
            html += getString(R.string.apiary_latitude) + ": " + apiary.getLatitude() + "; ";
            html += getString(R.string.apiary_longitude) + ": " + apiary.getLongitude() + "; ";
            html += getString(R.string.apiary_description) + ": " + apiary.getDescription() + "; ";
            html += getString(R.string.apiary_owner_phone) + ": " + apiary.getOwnerPhone() + "; ";
            html += getString(R.string.apiary_owner_id) + ": " + apiary.getOwnerId();
            html += "<br/>";
        }
        return html;
    }

    /**
     * Free use is limited to one apiary. With size 0 the editor opens. With size 1 or more and no
     * active subscription, the subscription dialog is shown instead. ApiaryActivity is started
     * without an "id" extra here, unlike the list click.
     */
    private void onAddClicked(View view) {
        if (apiaries.size() >= 1 && !SubscriptionHelper.isActive(getActivity())) {
            showSubscriptionDialog();
        } else {
            Intent i = new Intent(getActivity(), ApiaryActivity.class);
            startActivity(i);
        }
    }

    /**
     * Saves the confirmation so that onCreateView stops showing the tip automatically; the menu
     * can still show it.
     */
    private void onTipConfirmed(DialogInterface dialog, int which) {
        helper.setApiariesTip(true);
        dialog.dismiss();
    }

    /**
     * Opens the database for a single query and closes it straight away, then mirrors the result
     * into the adapter. For example, 3 apiaries give "3 " followed by the apiaries_no string, and
     * 0 gives the apiaries_zero message.
     */
    private void reload() {
        ApiaryDatabase db = new ApiaryDatabase(getActivity());
        db.openDatabase();
        apiaries = db.listApiaries();
        db.close();

        adapter.clear();
        for (Apiary h : apiaries) {
            adapter.add(h);
        }

        String zero = (apiaries.size() == 0 ?
                getString(R.string.apiaries_zero) :
                apiaries.size() + " " + getString(R.string.apiaries_no));
        zeroText.setText(zero);
    }


    /**
     * Shows the subscription limit text in a SubscriptionTipDialog. Failures such as a detached
     * fragment with no activity are only logged.
     */
    private void showSubscriptionDialog() {
        try {
            SubscriptionTipDialog dialog = new SubscriptionTipDialog();
            Bundle arguments = new Bundle();
            arguments.putString("text", getString(R.string.subscription_limit));
            dialog.setArguments(arguments);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            dialog.show(fm, "SubscriptionDialogFragment");
        } catch (Exception e) {
            Log.e("ApiariesFragment", e.toString());
        }
    }

    /**
     * Builds the tip dialog from the shared dialog_tip layout. Only its OK button records the tip
     * as seen, so dismissing it another way leaves it to reappear next time.
     */
    private void showTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.apiaries_title);
        builder.setIcon(R.drawable.ic_apiaries);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipTextView = view.findViewById(R.id.tip_textView);
        tipTextView.setText(getString(R.string.apiaries_tip));
        builder.setView(view);

        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipConfirmed(dialog, which));
        builder.create().show();
    }

    /**
     * Opens ApiaryActivity for the tapped apiary by passing its id. Any failure, such as a
     * non-Apiary item, is silently ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Apiary item = (Apiary) listView.getItemAtPosition(position);
                Intent i = new Intent(getActivity(), ApiaryActivity.class);
                i.putExtra("id", item.getId());
                startActivity(i);
            } catch (Exception e) {
                // Ignore
            }
        }
    };

    /**
     * Fails fast if the host cannot receive titles; the message text names a different interface
     * than the one checked.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TitleListener) {
            listener = (TitleListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.apiaries, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_apiaries, container, false);

        zeroText = (TextView) rootView.findViewById(R.id.apiaries_zero);

        addButton = (Button) rootView.findViewById(R.id.apiaries_button_add);
        addButton.setOnClickListener(view -> onAddClicked(view));

        // Empty until onResume calls reload(), so the first frame shows an empty list.
        apiaries = new ArrayList<>();
        adapter = new ApiaryAdapter(this.getActivity(), R.layout.item_apiary);

        listView = (ListView) rootView.findViewById(R.id.apiaries_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        helper = new AppPreferences(getActivity());
        // Shows the tip automatically until it has been confirmed once.
        if (!helper.getApiariesTip()) {
            showTip();
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onResume does not call a host that has been detached.
        listener = null;
    }

    /**
     * Handles tip, print and CSV export, and leaves other ids to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTip();
            return true;
        } else if (id == R.id.action_print) {
            print();
            return true;
        } else if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Sets the title and reloads on every resume, so changes made in ApiaryActivity show up on
        // return.
        super.onResume();
        if (listener != null) {
            listener.setTitle(getString(R.string.title_section_manageapiaries));
        }
        reload();
    }
}
