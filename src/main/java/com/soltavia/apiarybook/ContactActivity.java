/*
 * Edits one contact, stored through ApiaryDatabase, on a form with two tabs: details and apiary
 * location. The contact id comes from the "id" intent extra or from saved state. When the id is
 * null the form starts empty, the first save inserts a row and keeps the new id, and from then on
 * saves update that row instead. Every insert, update and delete is also recorded with SyncManager
 * under "contacts". Buttons hand phone numbers, the email address, the website and the apiary
 * location to dialer, mail, browser and map apps through implicit intents; each is started only if
 * something resolves it.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.DateDialog;
import com.soltavia.apiarybook.model2.Contact;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;

public class ContactActivity extends AppCompatActivity implements DateDialog.OnDateSelectedListener {

    /**
     * Null until the contact exists in the database. It decides insert versus update in
     * saveContact, whether the delete button and overflow item appear, and which row the delete
     * flow removes.
     */
    private String contactId;

    private EditText nameField;
    private EditText organizationField;
    private EditText organizationTitleField;
    private EditText mobilePhoneField;
    private EditText workPhoneField;
    private EditText homePhoneField;
    private EditText emailField;
    private EditText websiteField;
    private EditText homeAddressField;
    private EditText apiaryAddressField;
    private EditText apiaryLatitudeField;
    private EditText apiaryLongitudeField;
    private EditText notesField;

    private TextView birthdayField;

    private LinearLayout detailsLayout;
    private LinearLayout apiaryLayout;
    private TabLayout tabs;

    private Button deleteButton;
    private Button saveButton;
    private Button mapButton;

    private ImageButton mobilePhoneButton;
    private ImageButton workPhoneButton;
    private ImageButton homePhoneButton;
    private ImageButton websiteButton;
    private ImageButton emailButton;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        contactId = intent.getStringExtra("id");

        // Saved state wins over the intent because a contact created on this screen gets its id
        // only after saving. Without this, recreating the activity would treat the contact as new
        // again, and the next save would insert a second row.
        if (savedState != null) {
            contactId = savedState.getString("contact_id_saved");
        }

        Contact contact;

        // loadContact opens the database, reads the row and closes it again on the calling thread.
        if (contactId != null) {
            contact = loadContact(contactId);
        } else {
            contact = new Contact();
        }

        //------------------------------------------------------------------------------------
        // Tabs
        //------------------------------------------------------------------------------------

        detailsLayout = (LinearLayout) findViewById(R.id.contact_info_details);
        apiaryLayout = (LinearLayout) findViewById(R.id.contact_info_apiary);

        // Tab positions index this array, so in the layout tab 0 must be the details tab and tab 1
        // the apiary tab.
        final LinearLayout[] layouts = {detailsLayout, apiaryLayout};

        tabs = (TabLayout) findViewById(R.id.contact_tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int selectedTabIndex = tab.getPosition();
                layouts[selectedTabIndex].setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The keyboard is hidden before the section that may hold the focused field is
                // taken out of view.
                KeyboardUtils.hideKeyboard(ContactActivity.this);
                int selectedTabIndex = tab.getPosition();
                // GONE rather than INVISIBLE, so the hidden section takes no space and the
                // selected one fills the area.
                layouts[selectedTabIndex].setVisibility(View.GONE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //------------------------------------------------------------------------------------
        // Details
        //------------------------------------------------------------------------------------

        birthdayField = (TextView) findViewById(R.id.contact_birthday);

        birthdayField.setOnClickListener((view) -> onBirthdayClicked(view));

        nameField = (EditText) findViewById(R.id.contact_name);
        organizationField = (EditText) findViewById(R.id.contact_organization);
        organizationTitleField = (EditText) findViewById(R.id.contact_organization_title);

        mobilePhoneField = (EditText) findViewById(R.id.contact_mobile_phone);
        workPhoneField = (EditText) findViewById(R.id.contact_work_phone);
        homePhoneField = (EditText) findViewById(R.id.contact_home_phone);

        emailField = (EditText) findViewById(R.id.contact_email);
        websiteField = (EditText) findViewById(R.id.contact_website);

        homeAddressField = (EditText) findViewById(R.id.contact_home_address);
        apiaryAddressField = (EditText) findViewById(R.id.contact_apiary_address);
        apiaryLatitudeField = (EditText) findViewById(R.id.contact_apiary_latitude);
        apiaryLongitudeField = (EditText) findViewById(R.id.contact_apiary_longitude);

        notesField = (EditText) findViewById(R.id.contact_notes);

        // The EditTexts are filled from the contact here and then get any user edits back from
        // their own saved state, which is restored after onCreate. The birthday is a TextView,
        // which does not keep its text across recreation by default, so it is restored by hand
        // from saved state.
        birthdayField.setText(contact.getBirthday());
        if (savedState != null) {
            birthdayField.setText(savedState.getString("contact_birthday_saved", contact.getBirthday()));
        }
        nameField.setText(contact.getName());
        organizationField.setText(contact.getOrganization());
        organizationTitleField.setText(contact.getTitle());
        mobilePhoneField.setText(contact.getMobilePhone());
        workPhoneField.setText(contact.getWorkPhone());
        homePhoneField.setText(contact.getHomePhone());
        emailField.setText(contact.getEmail());
        websiteField.setText(contact.getWebsite());
        homeAddressField.setText(contact.getHomeAddress());
        apiaryAddressField.setText(contact.getApiaryAddress());
        apiaryLatitudeField.setText(contact.getApiaryLatitude());
        apiaryLongitudeField.setText(contact.getApiaryLongitude());
        notesField.setText(contact.getNotes());

        //------------------------------------------------------------------------------------
        // Save
        //------------------------------------------------------------------------------------

        saveButton = (Button) findViewById(R.id.contact_button_save);
        saveButton.setOnClickListener((view) -> onSaveClicked(view));

        //------------------------------------------------------------------------------------
        // Delete
        //------------------------------------------------------------------------------------

        deleteButton = (Button) findViewById(R.id.contact_button_delete);
        deleteButton.setOnClickListener((view) -> onDeleteClicked(view));

        mapButton = (Button) findViewById(R.id.contact_button_map);
        mapButton.setOnClickListener((view) -> onMapClicked(view));

        //------------------------------------------------------------------------------------
        // Call and Email
        //------------------------------------------------------------------------------------

        mobilePhoneButton = (ImageButton) findViewById(R.id.contact_mobile_phone_button);
        mobilePhoneButton.setOnClickListener((view) -> onMobileClicked(view));

        workPhoneButton = (ImageButton) findViewById(R.id.contact_work_phone_button);
        workPhoneButton.setOnClickListener((view) -> onWorkPhoneClicked(view));

        homePhoneButton = (ImageButton) findViewById(R.id.contact_home_phone_button);
        homePhoneButton.setOnClickListener((view) -> onHomePhoneClicked(view));

        emailButton = (ImageButton) findViewById(R.id.contact_button_email);
        emailButton.setOnClickListener((view) -> onEmailClicked(view));

        websiteButton = (ImageButton) findViewById(R.id.contact_button_website);
        websiteButton.setOnClickListener((view) -> onWebsiteClicked(view));

        // Only a stored contact can be deleted; a new contact gets the button after its first
        // save.
        if (contactId != null) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.action_share) {
            shareContact();
            return true;

        } else if (itemId == R.id.action_reminder) {
            setReminder();
            return true;

        } else if (itemId == R.id.action_tip) {
            showTip();
            return true;

        } else if (itemId == android.R.id.home) {
            finish();
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only a stored contact shows the overflow item. saveContact calls invalidateOptionsMenu
        // after the first insert so this runs again and shows it.
        if (contactId != null) {
            MenuItem overflowItem = menu.findItem(R.id.action_contact_overflow);
            overflowItem.setVisible(true);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the id, which an insert may have assigned since the intent was read, and the
        // birthday text, which the TextView would otherwise lose.
        savedInstanceState.putString("contact_id_saved", contactId);
        savedInstanceState.putString("contact_birthday_saved", birthdayField.getText().toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Passes the current birthday text and the control name "birthday" to DateDialog. The picked
     * date comes back through onDateSelected, where applyDate uses that control name to choose the
     * field.
     */
    private void onBirthdayClicked(View v) {

        DateDialog dateDialog = new DateDialog();

        Bundle bundle = new Bundle();
        bundle.putString("dateAsText", birthdayField.getText().toString());
        bundle.putString("controlAsText", "birthday");
        dateDialog.setArguments(bundle);

        dateDialog.show(getSupportFragmentManager(), "datePicker");
    }

    // Called when the user completes picking a date in the date picker.
    @Override
    public void onDateSelected(String dateAsText, String controlAsText) {
        applyDate(dateAsText, controlAsText);
    }

    private void onMobileClicked(View v) {
        String toCall = mobilePhoneField.getText().toString();

        // An empty field does nothing rather than opening the dialer with no number; the other
        // phone, email and website handlers follow the same rule.
        if (!toCall.isEmpty()) {
            dialNumber(toCall);
        }
    }

    private void onWorkPhoneClicked(View v) {
        String toCall = workPhoneField.getText().toString();

        if (!toCall.isEmpty()) {
            dialNumber(toCall);
        }
    }

    private void onHomePhoneClicked(View v) {
        String toCall = homePhoneField.getText().toString();

        if (!toCall.isEmpty()) {
            dialNumber(toCall);
        }
    }

    private void onEmailClicked(View v) {
        String toEmail = emailField.getText().toString();

        if (!toEmail.isEmpty()) {
            sendEmail(toEmail);
        }
    }

    private void onWebsiteClicked(View v) {
        String toOpen = websiteField.getText().toString();

        if (!toOpen.isEmpty()) {
            openWebsite(toOpen);
        }
    }

    /**
     * The null check keeps an unsaved contact out of the delete dialog; the button is shown only
     * for stored contacts as well.
     */
    private void onDeleteClicked(View v) {
        if (contactId != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));

            String dialogMessage = getString(R.string.dialog_sure);
            builder.setMessage(dialogMessage);

            String dialogYes = getString(R.string.dialog_yes);
            builder.setPositiveButton(dialogYes, (dialog, id) -> confirmDelete(dialog, id));

            String dialogNo = getString(R.string.dialog_no);
            builder.setNegativeButton(dialogNo, (dialog, id) -> dialog.dismiss());

            builder.create().show();
        }
    }

    /**
     * The local row is deleted first, then the delete is logged for sync, and the screen closes
     * because there is nothing left to edit.
     */
    private void confirmDelete(DialogInterface dialog, int id) {
        deleteContact(contactId);
        deleteRemote(contactId);
        dialog.dismiss();

        finish();
    }

    private void onMapClicked(View v) {
        showOnMap();
    }

    private void onSaveClicked(View v) {
        KeyboardUtils.hideKeyboard(ContactActivity.this);
        saveContact();
    }

    private void shareContact() {
        KeyboardUtils.hideKeyboard(ContactActivity.this);

        try {
            // Each non-empty value is followed by one space. For example, name "North yard",
            // mobile "12345", and empty email and website give "North yard 12345 ".
            String dataToShare = "";
            Intent sharingIntent = new Intent();

            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_title));

            if (!nameField.getText().toString().isEmpty()) {
                dataToShare = dataToShare + nameField.getText().toString() + " ";
            }

            if (!mobilePhoneField.getText().toString().isEmpty()) {
                dataToShare = dataToShare + mobilePhoneField.getText().toString() + " ";
            }

            if (!emailField.getText().toString().isEmpty()) {
                dataToShare = dataToShare + emailField.getText().toString() + " ";
            }

            if (!websiteField.getText().toString().isEmpty()) {
                dataToShare = dataToShare + websiteField.getText().toString() + " ";
            }

            sharingIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_to)));

        } catch (Exception e) {
            // Any exception while building or starting the chooser is reported with a toast.
            Toast.makeText(this, getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The reminder text is the contact_call string, followed by a space and the name when a name
     * is entered; ReminderActivity receives it as the "reminderTo" extra.
     */
    private void setReminder() {
        String reminderTo = getString(R.string.contact_call);
        String contactName = nameField.getText().toString();

        if (!TextUtils.isEmpty(contactName)) {
            reminderTo = reminderTo + " " + contactName;
        }

        Intent reminderIntent = new Intent(this, ReminderActivity.class);
        reminderIntent.putExtra("reminderTo", reminderTo);
        startActivity(reminderIntent);
    }

    private void dialNumber(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        Uri contactUri = Uri.parse("tel:" + phoneNumber);
        callIntent.setData(contactUri);

        // Starting an intent that no activity resolves throws ActivityNotFoundException, so the
        // start is skipped when nothing can handle it. The same check guards every outside app
        // opened below.
        if (callIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(callIntent);
        }
    }

    private void sendEmail(String emailAddress) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

        // EXTRA_EMAIL expects an array of recipient addresses, so the single address is wrapped in
        // one.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    private void openWebsite(String address) {
        // The typed text is used as the URI unchanged; if no app resolves it, the tap has no
        // effect.
        Uri webpage = Uri.parse(address);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);

        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        }
    }

    private void openMapQuery(String q) {
        // The query is percent-encoded so spaces and commas in the address stay inside the q
        // parameter; for example "Hill Farm" becomes geo:0,0?q=Hill%20Farm.
        final String geoLink = "geo:0,0?q=" + Uri.encode(q);

        Uri geoUri = Uri.parse(geoLink);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        // The intent is limited to one fixed map app package, so when that app is not installed
        // the resolve check fails and nothing opens.
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void openMapAt(String label, String lat, String lng) {
        // Coordinates go into the query as typed, and a non-empty label is appended in parentheses
        // to name the pin. For example lat 45.1, lng 7.6 and label North yard give
        // geo:0,0?q=45.1,7.6(North yard).
        String data = "geo:0,0?q=" + lat + "," + lng;

        if (!TextUtils.isEmpty(label)) {
            data = data + "(" + label + ")";
        }

        Uri geoUri = Uri.parse(data);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void showOnMap() {
        String name = nameField.getText().toString();
        String address = apiaryAddressField.getText().toString();

        String lat = apiaryLatitudeField.getText().toString();
        String lng = apiaryLongitudeField.getText().toString();

        // Coordinates take priority, and both latitude and longitude must be non-empty. Otherwise
        // the address is searched, and with neither a toast says that no location is set.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            openMapAt(name, lat, lng);

        } else if (!TextUtils.isEmpty(address)) {
            openMapQuery(address);

        } else {
            Toast.makeText(this, getString(R.string.contact_no_address), Toast.LENGTH_SHORT).show();
        }
    }

    private void applyDate(String dateAsText, String controlAsText) {
        // Only the "birthday" control is handled; a date for any other control name is dropped.
        if (controlAsText.equals("birthday")) {
            birthdayField.setText(dateAsText);
        }
    }

    private Contact loadContact(String id) {

        Contact contact = null;

        ApiaryDatabase apiaryDB = new ApiaryDatabase(this);
        apiaryDB.openDatabase();
        contact = apiaryDB.findContact(id);
        apiaryDB.close();

        return contact;
    }

    private void saveContact() {

        // The contact is rebuilt entirely from the form, so every field is saved as currently
        // shown, empty strings included.
        Contact contact = new Contact();

        contact.setId(contactId);
        contact.setBirthday(birthdayField.getText().toString());
        contact.setName(nameField.getText().toString());
        contact.setOrganization(organizationField.getText().toString());
        contact.setTitle(organizationTitleField.getText().toString());
        contact.setMobilePhone(mobilePhoneField.getText().toString());
        contact.setWorkPhone(workPhoneField.getText().toString());
        contact.setHomePhone(homePhoneField.getText().toString());
        contact.setEmail(emailField.getText().toString());
        contact.setWebsite(websiteField.getText().toString());
        contact.setHomeAddress(homeAddressField.getText().toString());
        contact.setApiaryAddress(apiaryAddressField.getText().toString());
        contact.setApiaryLatitude(apiaryLatitudeField.getText().toString());
        contact.setApiaryLongitude(apiaryLongitudeField.getText().toString());
        contact.setNotes(notesField.getText().toString());

        // New contacts start with starred "false" and no label; neither field is on this form.
        if (contactId == null) {
            contact.setStarred("false");
            contact.setLabel(null);
            Contact newContact = insertContact(contact);
            // contactId must be assigned before logContactCreate, which reads the field rather
            // than the inserted contact's id. Later saves then take the update branch.
            contactId = newContact.getId();

            logContactCreate(newContact);

            Toast.makeText(this, getString(R.string.dialog_saved), Toast.LENGTH_SHORT).show();
            // Re-runs onPrepareOptionsMenu so the overflow item appears now that the contact has
            // an id.
            invalidateOptionsMenu();
            deleteButton.setVisibility(View.VISIBLE);

        } else {
            updateContact(contact);
            logContactUpdate(contact);

            Toast.makeText(this, getString(R.string.dialog_updated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the contact tip text in the dialog_tip layout inside an alert dialog with a single OK
     * button that only dismisses it.
     */
    private void showTip() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ContactActivity.this);
        builder.setTitle(R.string.contact_title);
        builder.setIcon(R.drawable.ic_veterinary_checks);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_tip, null);
        TextView tipField = (TextView) view.findViewById(R.id.tip_textView);
        tipField.setText(getText(R.string.contact_tip));
        builder.setView(view);

        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Records the delete in SyncManager's log under "contacts"; the local row is removed
     * separately by deleteContact.
     */
    private void deleteRemote(String id) {
        SyncManager syncManager = new SyncManager(ContactActivity.this);
        syncManager.logDelete("contacts", id);
    }

    private void updateContact(Contact contact) {

        // Each database helper opens a fresh ApiaryDatabase, does one operation and closes it, so
        // no connection is held between calls.
        ApiaryDatabase apiaryDB = new ApiaryDatabase(this);
        apiaryDB.openDatabase();
        apiaryDB.updateContact(contact);
        apiaryDB.close();
    }

    private void logContactCreate(Contact contact) {

        SyncManager syncManager = new SyncManager(ContactActivity.this);
        syncManager.logCreate("contacts", contactId, contact);
    }

    private Contact insertContact(Contact contact) {

        Contact newContact = null;

        ApiaryDatabase apiaryDB = new ApiaryDatabase(this);
        apiaryDB.openDatabase();
        newContact = apiaryDB.insertContact(contact);
        apiaryDB.close();

        return newContact;
    }

    private void logContactUpdate(Contact contact) {

        SyncManager syncManager = new SyncManager(ContactActivity.this);
        syncManager.logUpdate("contacts", contactId, contact);
    }

    private void deleteContact(String id) {

        ApiaryDatabase apiaryDB = new ApiaryDatabase(this);
        apiaryDB.openDatabase();
        // The database delete takes an int, so the id must be a numeric string; a non-numeric id
        // throws NumberFormatException here.
        apiaryDB.deleteContact(Integer.parseInt(id));
        apiaryDB.close();
    }
}
