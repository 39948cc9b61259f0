/*
 * Shows the stored contacts in a list and reloads them from ApiaryDatabase through loadContacts
 * when the screen resumes, when the search text changes and when a filter menu item is picked. The
 * search text and the two filters are kept in fields, and every reload passes all three back to
 * the database, so changing one keeps the others. The list last loaded into contacts feeds the
 * list adapter, the CSV export and the print text, so both outputs follow the current search and
 * filter. Tapping a row opens ContactActivity with that contact's id, and the add button opens it
 * with no id.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.adapter.ContactAdapter;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Contact;
import com.soltavia.apiarybook.util.CsvFileWriter;
import com.soltavia.apiarybook.util.FileSharer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list is never loaded in onCreate; the first load happens in onResume, which runs every time
 * the screen becomes visible.
 */
public class ContactsActivity extends AppCompatActivity {

    private TextView emptyView;
    private Button addButton;

    private ListView listView;
    private ArrayAdapter<Contact> adapter;
    /**
     * Holds the contacts from the most recent database query. It starts as an empty list, so
     * export and print never see null.
     */
    private List<Contact> contacts;

    /**
     * A null value means no search. It is set on each change to the search text and cleared when
     * the search view collapses.
     */
    private String searchQuery;
    /**
     * Either null or the string "true", which lists only upcoming birthdays and adds a prefix to
     * the count line.
     */
    private String birthdayFilter;
    /**
     * Passed along on every reload; the menu handlers shown here only ever set it to null.
     */
    private String apiaryFilter;

    //On item click listener
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {

                // The row's item is the Contact that loadContacts added to the adapter, so the
                // cast matches what the adapter holds.
                Contact contact = (Contact)listView.getItemAtPosition(position);
                Intent intent = new Intent(ContactsActivity.this, ContactActivity.class);
                intent.putExtra("id", contact.getId());
                startActivity(intent);

            } catch (Exception ex) {

            }
        }
    };

    /**
     * The fourteen headers must stay in the same order as the columns in buildExportRows. Adding
     * or moving a field in one place means changing the other, or the values end up under the
     * wrong headers.
     */
    private String[] getExportHeaders() {
        String[] headers = new String[]{
                this.getString(R.string.contact_name),
                this.getString(R.string.contact_organization),
                this.getString(R.string.contact_organization_title),
                this.getString(R.string.contact_mobile_phone) + " "
                        + this.getString(R.string.contact_mobile_phone_hint),
                this.getString(R.string.contact_home_phone_hint),
                this.getString(R.string.contact_work_phone_hint),
                this.getString(R.string.contact_email),
                this.getString(R.string.contact_website),
                this.getString(R.string.contact_home_address),
                this.getString(R.string.contact_birthday),
                this.getString(R.string.contact_apiary) + " "
                        + this.getString(R.string.contact_apiary_address),
                this.getString(R.string.contact_apiary_latitude),
                this.getString(R.string.contact_apiary_longitude),
                this.getString(R.string.contact_notes)
        };

        return headers;
    }

    /**
     * Builds one row per contact, in the order the database returned them. That order is
     * ascending, because loadContacts passes "ASC".
     */
    private List<List<String>> buildExportRows() {
        List<List<String>> rows = new ArrayList<>();
        for (Contact contact : contacts) {
            List<String> row = new ArrayList<>();
            row.add(contact.getName());
            row.add(contact.getOrganization());
            row.add(contact.getTitle());
            row.add(contact.getMobilePhone());
            row.add(contact.getHomePhone());
            row.add(contact.getWorkPhone());
            row.add(contact.getEmail());
            row.add(contact.getWebsite());
            row.add(contact.getHomeAddress());
            row.add(contact.getBirthday());
            row.add(contact.getApiaryAddress());
            row.add(contact.getApiaryLatitude());
            row.add(contact.getApiaryLongitude());
            row.add(contact.getNotes());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Starts with the bold localized title. Each contact then adds one line that begins with "- ",
     * lists label: value pairs separated by "; " and ends with <br/>. Two contacts therefore give
     * the title plus two such lines.
     */
    private String buildPrintHtml() {
        String html = "<b>"+ this.getString(R.string.contacts_title) + "</b><br/>";
        for (Contact contact : contacts) {
            html += "- ";
            html += this.getString(R.string.contact_name) + ": " + contact.getName() + "; ";
            html += this.getString(R.string.contact_organization) + ": " + contact.getOrganization() + "; ";
            html += this.getString(R.string.contact_organization_title) + ": " + contact.getTitle() + "; ";
            html += this.getString(R.string.contact_mobile_phone) + " "
                    + this.getString(R.string.contact_mobile_phone_hint) + ": "
                    + contact.getMobilePhone() + "; ";
            html += this.getString(R.string.contact_home_phone_hint) + ": " + contact.getHomePhone() + "; ";
            html += this.getString(R.string.contact_work_phone_hint) + ": " + contact.getWorkPhone() + "; ";
            html += this.getString(R.string.contact_email) + ": " + contact.getEmail() + "; ";
            html += this.getString(R.string.contact_website) + ": " + contact.getWebsite() + "; ";
            html += this.getString(R.string.contact_home_address) + ": " + contact.getHomeAddress() + "; ";
            html += this.getString(R.string.contact_birthday) + ": " +contact.getBirthday() + "; ";
            html += this.getString(R.string.contact_apiary) + " "
                    + this.getString(R.string.contact_apiary_address) + ": "
                    + contact.getApiaryAddress() + "; ";
            html += this.getString(R.string.contact_apiary_latitude) + ": " + contact.getApiaryLatitude() + "; ";
            html += this.getString(R.string.contact_apiary_longitude) + ": " + contact.getApiaryLongitude() + "; ";
            html += this.getString(R.string.contact_notes) + ": " + contact.getNotes() + "; ";
            html += "<br/>";
        }

        return html;
    }

    private void exportCsv() {
        // A null result from CsvFileWriter means the file could not be written. In that case the
        // user gets an error toast instead of the share sheet.
        File file = CsvFileWriter.writeCsvFile(this, this.getExportTitle(),
                this.getExportHeaders(), this.buildExportRows());
        if (file != null) {
            FileSharer.shareFile(this, file);
        } else {
            Toast.makeText(this, this.getString(R.string.dialog_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getExportTitle() {
        return this.getString(R.string.contacts_title);
    }

    private void openAddContact(View view) {
        Intent intent = new Intent(this, ContactActivity.class);
        startActivity(intent);
    }

    private void printContacts() {
        // Any exception while building the text or starting PrintActivity is turned into a short
        // error toast.
        try {
            String html = buildPrintHtml();
            // The title is always present, so an empty contact list is checked directly and shows
            // a toast instead of a print screen with only the title.
            if (!TextUtils.isEmpty(html) && !contacts.isEmpty()) {
                Intent intent = new Intent(this, PrintActivity.class);
                intent.putExtra("html", html);
                startActivity(intent);
            } else {
                Toast.makeText(this, this.getString(R.string.contacts_zero),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, this.getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void loadContacts(String searchQuery, String birthdayFilter, String apiaryFilter) {
        // Each reload opens its own database connection and closes it once the list is fetched,
        // before the adapter is touched.
        ApiaryDatabase database = new ApiaryDatabase(this);
        database.openDatabase();

        contacts = database.listContacts(searchQuery, birthdayFilter,
                apiaryFilter, "ASC");
        database.close();

        //Update list view
        adapter.clear();
        for (Contact c : contacts) {
            adapter.add(c);
        }

        // Despite its name, emptyView always shows a line. With the birthday filter on and 3
        // matches it reads "<upcoming label> - 3 <count label>". With no matches it shows the
        // zero-contacts text instead of the count.
        String emptyText = "";
        if (birthdayFilter != null) {
            emptyText += this.getString(R.string.contact_birthdays_upcoming) + " - ";
        }
        if (contacts.size() == 0) {
            emptyText += this.getString(R.string.contacts_zero);
        } else {
            emptyText += contacts.size() + " " + this.getString(R.string.contacts_no);
        }
        emptyView.setText(emptyText);
    }

    private void showTip() {
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(this);
        dialog.setTitle(R.string.contacts_title);
        dialog.setIcon(R.drawable.ic_veterinary_checks);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipView = (TextView)dialogLayout.findViewById(R.id.tip_textView);
        // Uses getString, so any styling in the tip resource is dropped. The other screens use
        // getText and keep it.
        tipView.setText(this.getString(R.string.contacts_tip));
        dialog.setView(dialogLayout);

        //On click (ok) listener
        dialog.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog dl = dialog.create();
        dl.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyView = (TextView)findViewById(R.id.contacts_zero);
        addButton = (Button)findViewById(R.id.contacts_button_add);
        addButton.setOnClickListener(view -> openAddContact(view));

        // Starts as an empty list so that the fields are usable before the first load in onResume.
        contacts = new ArrayList<Contact>();

        // The adapter starts empty; loadContacts fills it.
        adapter = new ContactAdapter(this, R.layout.item_contact);
        listView = (ListView)this.findViewById(R.id.contacts_listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu.
        getMenuInflater().inflate(R.menu.contacts, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The list is queried again on every change to the search text, not only when the user
        // submits.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true consumes the submit with no further action, because the list
                // already matches the typed text.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                searchQuery = newText;
                loadContacts(searchQuery, birthdayFilter, apiaryFilter);
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // searchView is collapsing
                searchQuery = null;
                loadContacts(searchQuery, birthdayFilter, apiaryFilter);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // searchView is expanding
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // "All contacts" clears both filters but keeps any search text that is currently typed.
        if (id == R.id.action_contacts_all) {
            birthdayFilter = null;
            apiaryFilter = null;
            loadContacts(searchQuery, null, null);
            return true;
        }
        if (id == R.id.action_birthdays_upcoming) {
            // The database receives this filter as the string "true", not as a boolean.
            birthdayFilter = "true";
            apiaryFilter = null;
            loadContacts(searchQuery, birthdayFilter, apiaryFilter);
            return true;
        }

        if (id == R.id.action_tip) {
            showTip();
            return true;
        }

        if (id == R.id.action_print) {
            printContacts();
            return true;
        }

        if (id == R.id.action_csv_export) {
            this.exportCsv();
            return true;
        }

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloading here shows changes made in ContactActivity once the user returns. It is also
        // the first load after onCreate.
        loadContacts(searchQuery, birthdayFilter, apiaryFilter);
    }
}
