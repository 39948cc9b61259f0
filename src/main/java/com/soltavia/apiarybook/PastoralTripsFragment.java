/*
 * Lists the current apiary's pastoral trips (hive transports), reloads them from ApiaryDatabase on
 * every resume and on each change to the search text, and lets the user add, open, print or export
 * them. onCreateView must run before any load, because it builds the adapter, the count label and
 * the preferences that loadTrips reads. The field pastoralTrips is the shared state: the adapter
 * is refilled from it, and the print and CSV actions read that same list, so both reflect the
 * active search filter. Each resume also sends the section title to the hosting activity, which
 * must implement TitleListener.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.soltavia.apiarybook.adapter.PastoralTripAdapter;
import com.soltavia.apiarybook.model2.HiveTransport;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PastoralTripsFragment extends Fragment {
    
    /**
     * Created in onCreateView; supplies the current apiary id and the flag recording whether the
     * trips tip was acknowledged.
     */
    private AppPreferences preferences = null;
    
    // Pastoral trips
    private List<HiveTransport> pastoralTrips;
    /**
     * Kept in step with pastoralTrips by loadTrips, so the list view shows the same trips that
     * print and export use.
     */
    private ArrayAdapter<HiveTransport> adapter;
    
    // Views
    private TextView emptyView;
    private Button addButton;
    private ListView listView;
    
    /**
     * Opens the tapped trip in PastoralTripActivity with only its id as an extra. Any exception
     * from reading the item or starting the activity is caught, so the tap then has no effect.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    
            try {
                HiveTransport trip = (HiveTransport) listView.getItemAtPosition(position);

                //Opens the trip in edit mode
                Intent intent = new Intent(getContext(), PastoralTripActivity.class);
                intent.putExtra("id", trip.getId());
                startActivity(intent);
            } catch (Exception e) {}
        }
    };
    
    // Current search filter
    private String query;
    
    // callback to activity
    private TitleListener titleListener;
    
    /**
     * Seven CSV headings. The departure and destination columns join the section title and the
     * field label with a space, so the date and county columns of the two ends can be told apart.
     * The order must match the seven values getRows adds.
     */
    private String[] getHeaders() {
        String[] headers = {
                getString(R.string.pastoral_trip_departure_title) + " " + getString(R.string.pastoral_trip_departure_date),
                getString(R.string.pastoral_trip_departure_title) + " " + getString(R.string.pastoral_trip_departure_county),
                getString(R.string.pastoral_trip_destination_title) + " " + getString(R.string.pastoral_trip_destination_date),
                getString(R.string.pastoral_trip_destination_title) + " " + getString(R.string.pastoral_trip_destination_county),
                getString(R.string.pastoral_trip_harvest_type),
                getString(R.string.pastoral_trip_hiveno),
                getString(R.string.pastoral_trip_notes)};
        return headers;
    }

    /**
     * One row per loaded trip, in list order, with departure date and county, destination date and
     * county, harvest type, hive number and notes; zero trips give zero rows.
     */
    private List<List<String>> getRows() {
        List<List<String>> rows = new ArrayList<>();
        for (HiveTransport trip: this.pastoralTrips) {
            List<String> row = new ArrayList<>();
            row.add(trip.getDepartureDate());
            row.add(trip.getDepartureCounty());
            row.add(trip.getDestinationDate());
            row.add(trip.getDestinationCounty());
            row.add(trip.getHarvestType());
            row.add(trip.getHiveNo());
            row.add(trip.getNotes());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Builds the print markup: a bold heading, then one line per trip listing all seven fields,
     * each as label, colon and value, separated by semicolons and ending in a line break.
     */
    private String buildHtml() {
        String result = "<b>" +  this.getString(R.string.title_section_pastoraltrips) + "</b><br/>";
        for (HiveTransport trip: this.pastoralTrips) {
            result += "- ";
            result += getString(R.string.pastoral_trip_departure_date) + ": " + trip.getDepartureDate() + "; ";
            result += getString(R.string.pastoral_trip_departure_county) + ": " + trip.getDepartureCounty() + "; ";
            result += getString(R.string.pastoral_trip_destination_date) + ": " + trip.getDestinationDate() + "; ";
            result += getString(R.string.pastoral_trip_destination_county) + ": " + trip.getDestinationCounty() + "; ";
            result += getString(R.string.pastoral_trip_harvest_type) + ": " + trip.getHarvestType() + "; ";
            result += getString(R.string.pastoral_trip_hiveno) + ": " + trip.getHiveNo() + "; ";
            result += getString(R.string.pastoral_trip_notes) + ": " + trip.getNotes() + "<br/>";
        }
        return result;
    }
    
    /**
     * Writes the loaded trips to a CSV file titled from the pastoral trips title and passes it to
     * FileSharer; when CsvFileWriter returns null, the generic error toast is shown instead.
     */
    private void exportCsv() {

        String title = getExportTitle();
        String[] headers = getHeaders();
        List<List<String>> rows = getRows();

        File file = CsvFileWriter.writeCsvFile(this.getContext(), title, headers, rows);
        if (file != null) {
            FileSharer.shareFile(getContext(), file);
        } else
            Toast.makeText(this.getContext(),
                    getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
    }
    
    private String getExportTitle() {
        return getString(R.string.pastoral_trips_title);
    }
    
    private void onAddClicked(View view) {
        Intent intent = new Intent(this.getContext(), PastoralTripActivity.class);
        startActivity(intent);
    }
    
    /**
     * Sets the trips tip flag, which stops onCreateView from opening the tip on its own; the tip
     * menu item can still show it.
     */
    private void onTipOkClicked(DialogInterface dialogInterface, int i) {
        preferences.setPastoralTripsTip(true);
        dialogInterface.dismiss();
    }
    
    /**
     * The heading makes the markup non-empty in every case, so the branch is chosen by the size of
     * pastoralTrips: with zero trips the pastoral_trips_zero toast appears and nothing is printed.
     * Any exception while building or launching shows the error toast.
     */
    private void printTrips() {
        try {
            String html = buildHtml();
            if (!this.pastoralTrips.isEmpty() && !TextUtils.isEmpty(html)) {
                Intent intent = new Intent(getContext(), PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            }
            else Toast.makeText(getContext(), getString(R.string.pastoral_trips_zero), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * Loads the current apiary's trips filtered by the given query (null for no filter), replaces
     * pastoralTrips, refills the adapter and updates the count label. Callers pass the query
     * field, so a reload keeps the active search. It uses preferences, adapter and emptyView, so
     * it needs onCreateView to have run.
     */
    private void loadTrips(String query) {
        
        String apiaryId = preferences.getCurrentApiaryId();
        
        ApiaryDatabase database = new ApiaryDatabase(getContext());
        database.openDatabase();
        this.pastoralTrips = database.listPastoralTrips(apiaryId, query, null, null,null);
        // Opened and closed within this call, so no connection is held between reloads.
        database.close();
        
        adapter.clear();
        for (HiveTransport ev : this.pastoralTrips) {
            adapter.add(ev);
        }
        
        // For example, four trips give "4 " followed by the pastoral_trips_no text; no trips give
        // the pastoral_trips_zero text alone.
        String message = "";
        if (this.pastoralTrips.size() == 0)
            message = getString(R.string.pastoral_trips_zero);
        else message = this.pastoralTrips.size() + " " +
                getString(R.string.pastoral_trips_no);
        emptyView.setText(message);
    }
    
    /**
     * Only pressing OK records the tip as seen; if the dialog is closed any other way, it opens
     * again on the next view creation.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.pastoral_trips_title);
        builder.setIcon(R.drawable.ic_pastoral_trips);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_tip, null);
        TextView tipText = view.findViewById(R.id.tip_textView);
        tipText.setText(getString(R.string.pastoral_trips_tip));
        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onTipOkClicked(dialog, which));
        builder.create().show();
    }
    
    /**
     * Handles tip, print and CSV export; any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        }
        if (id == R.id.action_print) {
            printTrips();
            return true;
        }
        if (id == R.id.action_csv_export) {
            exportCsv();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    public PastoralTripsFragment() {
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Reloading on resume shows trips saved in PastoralTripActivity once the user returns,
        // still filtered by the current search text.
        super.onResume();
        if (this.titleListener != null)
            this.titleListener.setTitle(getString(R.string.title_section_pastoraltrips));
        loadTrips(query);
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TitleListener) {
            titleListener = (TitleListener) context;
        }
        else
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true); // Anuncia que o fragmet tem um menu de opção personalizado para o fragmento
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Infla menu personalizado para este fragmento
        inflater.inflate(R.menu.pastoral_trips, menu);
        // Each text change saves the text to query and reloads the trips. Submit is consumed and
        // does nothing more. Collapsing the search sets query to null and reloads the unfiltered
        // list. Returning true from both expand listeners allows the item to expand and collapse.
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        
        // Handles search action
        SearchView sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                loadTrips(query);
                return false;
            }
        });
        menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
            
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                query = null;
                loadTrips(query);
                return true;
            }
        });
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_pastoral_trips, container, false);

        emptyView = view.findViewById(R.id.pastoral_trips_zero);

        addButton = view.findViewById(R.id.pastoral_trips_button_add);
        addButton.setOnClickListener(v-> onAddClicked(v));
        
        // An empty list lets print and export respond before the first load has filled it.
        pastoralTrips = new ArrayList<>();

        adapter = new PastoralTripAdapter(getContext(),
                R.layout.item_pastoral_trip);
        
        listView = view.findViewById(R.id.pastoral_trips_listView);
        listView.setOnItemClickListener(this.itemClickListener);
        listView.setAdapter(adapter);
        
        preferences = new AppPreferences(getContext());
        // Repeats on every view creation until the tip's OK button sets the flag.
        if (!preferences.getPastoralTripsTip()) showTipDialog();
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Released on detach so the fragment holds no reference to the activity; onResume checks
        // for null before setting the title.
        this.titleListener = null;
    }
}
