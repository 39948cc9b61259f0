/*
 * Shows one hive's details and acts as the hub for everything recorded against it. The hive id
 * comes from the "id" extra, or from saved state after recreation. Each onResume reloads the hive,
 * its newest queen link, its latest inspection and its latest component action from
 * ApiaryDatabase, and renders them through the code-to-title resource arrays. Most click handlers
 * open another activity with "hiveid" and "hiveno" extras. Flag, star, label and apiary changes
 * are written locally, logged through SyncManager and usually recorded as a Note; deletion logs
 * every sync delete before any local row is removed.
 */
package com.soltavia.apiarybook;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.ApiaryDialog;
import com.soltavia.apiarybook.dialog.BarcodeDialog;
import com.soltavia.apiarybook.dialog.LabelDialogFragment;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.model2.ActionRecord;
import com.soltavia.apiarybook.model2.HiveInspection;
import com.soltavia.apiarybook.model2.HiveRecord;
import com.soltavia.apiarybook.model2.HiveStatus;
import com.soltavia.apiarybook.model2.Note;
import com.soltavia.apiarybook.model2.Queen;
import com.soltavia.apiarybook.model2.QueenRecord;
import com.soltavia.apiarybook.sync.SyncManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.SubscriptionHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Receives the results of the label and apiary pickers through onLabelSet and onApiarySet, which
 * this class defines below.
 */
public class HiveDetailsActivity extends AppCompatActivity implements LabelDialogFragment.OnLabelSetListener,
        ApiaryDialog.OnApiarySetListener {

    /**
     * Key for every query on this screen, and the value sent as the "hiveid" extra; restored from
     * "hive_id_saved" when the activity is recreated.
     */
    private String hiveId;
    /**
     * Taken from the session's current apiary, not read from the hive. It is stamped on new notes
     * and duplicated hives and used to find queens when deleting.
     */
    private String apiaryId;
    private String hiveNo;
    /**
     * Held as text and read with Boolean.parseBoolean, so null or anything other than "true"
     * counts as false. refreshHiveDetails reloads it, and only a successful toggle replaces it.
     */
    private String flagged;
    private String starred;
    /**
     * Null or empty means the hive has no label; setLabelVisible writes this value into labelView.
     */
    private String label;
    /**
     * The hive's code from getCode, handed to BarcodeDialog as "code".
     */
    private String barcode;

    private Button queenDetailsButton;
    private Button queenAddButton;
    private Button queenHistoryButton;
    private Button inspectionsButton;
    private Button componentsButton;
    private Button infoButton;

    /**
     * Each *Values array holds stored codes and the *Titles array at the same index holds display
     * text. Lookups call indexOf on the values and then index the titles, so each pair must stay
     * in the same order; a code not found gives -1 and is left out of the display.
     */
    private String[] strengthTitles;
    private String[] strengthValues;
    private String[] stateValues;
    private String[] stateTitles;
    private String[] typeValues;
    private String[] typeTitles;
    private String[] queenStateTitles;
    private String[] queenStateValues;
    private String[] componentTypeTitles;
    private String[] componentTypeValues;
    private String[] componentActionTitles;
    private String[] componentActionValues;

    private TextView numberView;
    private TextView labelView;
    private ImageView starredIcon;
    private ImageView flaggedIcon;
    private ImageView labelledIcon;
    private TextView infoView;
    private TextView queenView;
    private ImageView queenStarredIcon;
    private ImageView queenFlaggedIcon;
    private TextView inspectionsView;
    private TextView componentsView;

    private LinearLayout historyLayout;
    private LinearLayout graphLayout;
    private TextView editView;
    private TextView flagMarkView;
    private TextView starMarkView;
    private TextView labelMarkView;
    private LinearLayout reminderLayout;
    private LinearLayout transferLayout;
    private LinearLayout duplicateLayout;
    private LinearLayout barcodeLayout;
    private LinearLayout nfcLayout;
    private LinearLayout notesLayout;
    private LinearLayout feedingsLayout;
    private LinearLayout treatmentsLayout;
    private LinearLayout varroaLayout;
    private LinearLayout weightsLayout;
    private LinearLayout harvestsLayout;
    private LinearLayout timelineLayout;
    private LinearLayout printLayout;
    private LinearLayout todoLayout;


    private LinearLayout filesLayout;
    private LinearLayout voiceLayout;

    /**
     * Stays null until onCreate, and onTipOk and checkDuplicateAllowed both read it.
     */
    private AppPreferences session = null;

    /**
     * This and the other on*Click handlers are one-line forwarders attached to views in onCreate,
     * so a click target can be rewired without touching the action it runs.
     */
    private void onVoiceClick(View view) {
        openVoice();
    }

    private void onNfcClick(View view) {
        startNfcWrite();
    }

    private void onHistoryClick(View view) {
        openHistories();
    }

    private void onPrintClick(View view) {
        openPrintPreview();
    }

    private void onComponentsClick(View view) {
        openComponents();
    }

    private void onEditClick(View view) {
        openHiveEdit();
    }

    private void onReminderClick(View view) {
        openReminder();
    }

    private void onFlagClick(View view) {
        toggleFlag();
    }

    private void onTransferClick(View view) {
        showApiaryDialog();
    }

    private void onDuplicateClick(View view) {
        checkDuplicateAllowed();
    }

    /**
     * Sets the hive tip preference to true before closing the tip dialog.
     */
    private void onTipOk(DialogInterface dialog, int which) {
        session.setHiveTip(true);
        dialog.dismiss();
    }

    private void onBarcodeClick(View view) {
        showBarcodeDialog();
    }

    private void onFeedingsClick(View view) {
        openFeedings();
    }

    private void onTreatmentsClick(View view) {
        openTreatments();
    }

    private void onVarroaClick(View view) {
        openVarroa();
    }

    private void onGraphClick(View view) {
        openGraph();
    }

    private void onStarClick(View view) {
        toggleStar();
    }

    private void onInspectionsClick(View view) {
        openInspections();
    }

    private void onHarvestsClick(View view) {
        openHarvests();
    }

    private void onNotesClick(View view) {
        openNotes();
    }


    private void onTimelineClick(View view) {
        openTimeline();
    }

    private void onQueenDetailsClick(View view) {
        openQueenDetails();
    }

    private void onApplyLabelClick(View view) {
        showLabelDialog();
    }

    private void onInfoClick(View view) {
        openHiveState();
    }

    private void onTodoClick(View view) {
        openToDos();
    }

    private void onFilesClick(View view) {
        openFiles();
    }

    /**
     * Like most openers below, it passes only the id and display number, and the target screen
     * loads its own data.
     */
    private void openFiles() {
        Intent intent = new Intent(this, HiveFilesActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void onWeightsClick(View view) {
        openWeights();
    }

    private void onQueenAddClick(View view) {
        openQueen();
    }

    private void onQueenHistoryClick(View view) {
        openQueenHistories();
    }

    private void openFeedings() {
        Intent intent = new Intent(HiveDetailsActivity.this, FeedingsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openTreatments() {
        Intent intent = new Intent(HiveDetailsActivity.this, TreatmentsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openTimeline() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveTimelineActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    /**
     * Reuses HiveActivity, the edit screen, but with the "id" key instead of "hiveid" plus content
     * "state", which openHiveEdit does not send.
     */
    private void openHiveState() {
        Intent intent = new Intent(this, HiveActivity.class);
        intent.putExtra("id", hiveId);
        intent.putExtra("content", "state");
        startActivity(intent);
    }

    private void openToDos() {
        Intent intent = new Intent(HiveDetailsActivity.this, ToDosActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openVoice() {
        Intent intent = new Intent(HiveDetailsActivity.this, VoiceActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    /**
     * The NFC writer gets the same two extras as the other hive screens.
     */
    private void startNfcWrite() {

        Intent intent = new Intent(this, HiveNfcWriteActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openInspections() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveInspectionsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openComponents() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveComponentsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openHistories() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveHistoriesActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openVarroa() {
        Intent intent = new Intent(HiveDetailsActivity.this, VarroaMitesActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openHarvests() {
        Intent intent = new Intent(HiveDetailsActivity.this, HarvestsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openWeights() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveWeightsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openGraph() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveGraphActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openQueen() {
        Intent intent = new Intent(HiveDetailsActivity.this, QueenActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    /**
     * The barcode field and hive number are passed as arguments. If building or showing the dialog
     * throws, the exception is logged and no dialog appears.
     */
    private void showBarcodeDialog() {
        try {
            BarcodeDialog tipFragment = new BarcodeDialog();
            Bundle args = new Bundle();
            args.putString("code", barcode);
            args.putString("hiveno", hiveNo);
            tipFragment.setArguments(args);
            tipFragment.show(getSupportFragmentManager(), "BarcodeDialogFragment");
        } catch (Exception ex) {
            Log.e("HiveDetailsActivity", ex.toString());
        }
    }

    /**
     * The dialog is seeded with the current label under "label_name"; the chosen value comes back
     * through onLabelSet.
     */
    private void showLabelDialog() {
        try {
            LabelDialogFragment tipFragment = new LabelDialogFragment();
            Bundle args = new Bundle();
            args.putString("label_name", label);
            tipFragment.setArguments(args);
            tipFragment.show(getSupportFragmentManager(), "LabelDialogFragment");
        } catch (Exception ex) {
            Log.e("HiveDetailsActivity", ex.toString());
        }
    }

    /**
     * The current session apiary is passed so the dialog knows the source apiary; the choice
     * returns through onApiarySet.
     */
    private void showApiaryDialog() {
        try {
            ApiaryDialog tipFragment = new ApiaryDialog();
            Bundle args = new Bundle();
            args.putString("apiaryid", apiaryId);
            tipFragment.setArguments(args);
            tipFragment.show(getSupportFragmentManager(), "ApiaryDialogFragment");
        } catch (Exception ex) {
            Log.e("HiveDetailsActivity", ex.toString());
        }
    }

    /**
     * Shown by checkDuplicateAllowed when the hive count has reached the limit and there is no
     * active subscription.
     */
    private void showSubscriptionDialog() {
        try {
            SubscriptionTipDialog tipFragment = new SubscriptionTipDialog();
            Bundle args = new Bundle();
            args.putString("text", getString(R.string.subscription_limit));
            tipFragment.setArguments(args);
            tipFragment.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
        } catch (Exception ex) {
        }
    }

    /**
     * Yes runs duplicateHive; No only dismisses, so nothing is written.
     */
    private void confirmDuplicate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.duplicate_sure));
        builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> {
            duplicateHive(dialog, id);
        });
        builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Deletion runs only from the Yes button, through onDeleteConfirmed.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.dialog_sure));
        builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, id) -> {
            onDeleteConfirmed(dialog, id);
        });
        builder.setNegativeButton(getString(R.string.dialog_no), (dialog, id) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * The activity finishes after deleting, because onResume would otherwise try to reload a hive
     * that is gone.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteHive();
        dialog.dismiss();
        finish();
    }

    /**
     * Reloads the source hive from the database, so the copy uses the stored values rather than
     * the displayed ones. The number gets a "-d" suffix (hive "12" becomes "12-d"). The code is a
     * fresh random UUID so the two hives never share a barcode, and the apiary is the session's
     * current one. The new hive is inserted and sync-logged, then an initial history entry is
     * written and logged.
     */
    private void duplicateHive(DialogInterface dialog, int id) {

        HiveRecord oldHive = loadHive(hiveId);
        HiveRecord newHive = new HiveRecord();
        newHive.setHiveDate(oldHive.getHiveDate());
        newHive.setHiveNo(oldHive.getHiveNo() + "-d");
        newHive.setFramesNo(oldHive.getFramesNo());
        newHive.setHiveType(oldHive.getHiveType());
        newHive.setHiveState(oldHive.getHiveState());
        newHive.setBottom(oldHive.getBottom());
        newHive.setBeeSource(oldHive.getBeeSource());
        newHive.setSource(oldHive.getSource());
        newHive.setDescription(oldHive.getDescription());
        newHive.setBeeStrength(oldHive.getBeeStrength());
        newHive.setBeeStrengthType(oldHive.getBeeStrengthType());
        newHive.setApiaryId(apiaryId);
        newHive.setFlagged(oldHive.getFlagged());
        newHive.setStarred(oldHive.getStarred());
        newHive.setLabel(oldHive.getLabel());
        newHive.setCode(UUID.randomUUID().toString());

        // Use the returned record rather than newHive: its id keys both the sync entry and the
        // history row.
        HiveRecord hive = persistHive(newHive);
        syncSave("hives", hive.getId(), hive);

        // The first history entry copies the new hive's state, source, strength and description.
        HiveStatus oldStatus = new HiveStatus();
        // Without a hive date the history entry is dated today
        String date = hive.getHiveDate();
        if (TextUtils.isEmpty(date)) {
            date = new SimpleDateFormat("dd/MM/yyyy",
                    Locale.getDefault()).format(new Date());
        }
        oldStatus.setHiveDate(date);
        oldStatus.setHiveState(hive.getHiveState());
        oldStatus.setBeeSource(hive.getBeeSource());
        oldStatus.setBeeStrength(hive.getBeeStrength());
        oldStatus.setBeeStrengthType(hive.getBeeStrengthType());
        oldStatus.setDescription(hive.getDescription());
        oldStatus.setHiveId(hive.getId());
        oldStatus.setApiaryId(apiaryId);

        // The id of the stored status returned here is the one given to the sync log.
        HiveStatus status = persistHistory(oldStatus);
        syncSave("hiveshistory", status.getId(), status);

        Toast.makeText(this, getString(R.string.dialog_saved),
                Toast.LENGTH_SHORT).show();

    }

    /**
     * A false value uses GONE rather than INVISIBLE, so the icon takes no space.
     */
    private void setFlaggedIcon(boolean flagged) {
        flaggedIcon.setVisibility(flagged ? View.VISIBLE : View.GONE);
    }

    private void setStarredIcon(boolean starred) {
        starredIcon.setVisibility(starred ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the current label field into labelView even when the icon is being hidden.
     */
    private void setLabelVisible(boolean visible) {
        labelView.setText(label);
        labelledIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Flips the parsed flag: stored "true" becomes false, and null becomes true. Only the flag
     * argument is given to updateHive; star and label are passed as null. Exactly one updated row
     * counts as success; any other count shows an error and leaves the field unchanged.
     */
    private void toggleFlag() {
        boolean flag = !Boolean.parseBoolean(flagged);
        int updated = updateHive(hiveId, String.valueOf(flag), null, null);
        if (updated == 1) {
            flagged = String.valueOf(flag);

            HiveRecord hive = loadHive(hiveId);
            syncHive(hive);

            // The note title is the button text read before updateFlagText changes it, so the note
            // names the action the user just tapped.
            Note note = createNote(flagMarkView.getText().toString());
            syncSave("notes", note.getId(), note);

            setFlaggedIcon(flag);
            updateFlagText();
        } else {
            Toast.makeText(this, getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same sequence as toggleFlag, but only the star argument carries a value.
     */
    private void toggleStar() {
        boolean star = !Boolean.parseBoolean(starred);
        int updated = updateHive(hiveId, null, String.valueOf(star), null);
        if (updated == 1) {
            starred = String.valueOf(star);

            HiveRecord hive = loadHive(hiveId);
            syncHive(hive);

            // Read before updateStarText so that the note records the action that was performed.
            Note note = createNote(starMarkView.getText().toString());
            syncSave("notes", note.getId(), note);

            setStarredIcon(star);
            updateStarText();
        } else {
            Toast.makeText(this, getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The text names what the next tap will do: a flagged hive shows the unflag wording.
     */
    private void updateFlagText() {
        flagMarkView.setText(Boolean.parseBoolean(flagged)
                ? getString(R.string.action_hive_unflagged)
                : getString(R.string.action_hive_flagged));
    }

    /**
     * Same rule as updateFlagText: a starred hive shows the remove-star wording.
     */
    private void updateStarText() {
        starMarkView.setText(Boolean.parseBoolean(starred)
                ? getString(R.string.action_hive_notstarred)
                : getString(R.string.action_hive_starred));
    }

    /**
     * Only a title is passed, the reminder text plus the hive number, such as "<reminder_check>
     * 12"; no hive id goes to the reminder screen.
     */
    private void openReminder() {
        String title = getString(R.string.reminder_check) + " " + hiveNo;
        Intent intent = new Intent(HiveDetailsActivity.this, ReminderActivity.class);
        intent.putExtra("reminderTo", title);
        startActivity(intent);
    }

    private void openNotes() {
        Intent intent = new Intent(HiveDetailsActivity.this, NotesActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    private void openQueenHistories() {
        Intent intent = new Intent(HiveDetailsActivity.this, QueenHistoriesActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        startActivity(intent);
    }

    /**
     * Also passes the link id and queen id cached by the last updateQueenInfo. The button that
     * leads here is visible only when queenId is non-null.
     */
    private void openQueenDetails() {
        Intent intent = new Intent(HiveDetailsActivity.this, QueenDetailsActivity.class);
        intent.putExtra("hiveid", hiveId);
        intent.putExtra("hiveno", hiveNo);
        intent.putExtra("hivequeenid", hiveQueenId);
        intent.putExtra("queenid", queenId);
        startActivity(intent);
    }

    private void openHiveEdit() {
        Intent intent = new Intent(HiveDetailsActivity.this, HiveActivity.class);
        intent.putExtra("id", hiveId);
        startActivity(intent);
    }

    /**
     * Built from the text the views show at that moment, not from the database, so it depends on
     * onResume having filled them. The lines are joined with <br/>, and only the heading is bold.
     */
    private String buildPrintHtml() {
        String html = "";
        html += "<b>" + getString(R.string.title_activity_hive) + "</b>" + "<br/>";
        html += getString(R.string.hive_no) + ": " + numberView.getText() + "<br/>";
        html += infoView.getText() + "<br/>";
        html += getString(R.string.title_activity_queen) + ": " + queenView.getText() + "<br/>";
        html += inspectionsView.getText() + "<br/>";
        html += componentsView.getText() + "<br/>";
        return html;
    }

    /**
     * Any exception while building the HTML or starting PrintActivity shows the error toast
     * instead.
     */
    private void openPrintPreview() {
        try {
            String html = buildPrintHtml();
            Intent intent = new Intent(HiveDetailsActivity.this, PrintActivity.class);
            intent.putExtra("html", html);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the hive, then caches its number, flag, star, label and code in fields used by other
     * methods. The info text has two lines. For example, state code S with title T, strength "80"
     * of a known type with title U, and frames "10" of a known type with title V give "T 80% U"
     * newline "V, 10 <frames text>".
     */
    private void refreshHiveDetails() {
        HiveRecord hive = loadHive(hiveId);
        hiveNo = hive.getHiveNo();
        flagged = hive.getFlagged();
        starred = hive.getStarred();
        label = hive.getLabel();
        barcode = hive.getCode();
        numberView.setText(hive.getHiveNo());
        String state = "";
        // A state code not found in stateValues contributes nothing, and the line then starts
        // directly with the strength.
        int hstateindex = Arrays.asList(stateValues).indexOf(hive.getHiveState());
        if (hstateindex != -1) {
            state += stateTitles[hstateindex] + " ";
        }
        // An empty or "0" strength is omitted, and so is a strength whose type code is unknown.
        if (!TextUtils.isEmpty(hive.getBeeStrength())
                && !hive.getBeeStrength().equals("0")) {
            int sstateindex = Arrays.asList(strengthValues).
                    indexOf(hive.getBeeStrengthType());
            if (sstateindex != -1) {
                state += hive.getBeeStrength() + "% " + strengthTitles[sstateindex];
            }
        }
        state += "\n";
        int typeindex = Arrays.asList(typeValues).indexOf(hive.getHiveType());
        if (typeindex != -1) {
            state += typeTitles[typeindex] + ", ";
        }
        // The frame count is appended whether or not a type title was found.
        state += hive.getFramesNo() + " " + getString(R.string.hive_framesno);
        infoView.setText(state);
        setFlaggedIcon(Boolean.parseBoolean(hive.getFlagged()));
        setStarredIcon(Boolean.parseBoolean(hive.getStarred()));
        // With no label only the icon is hidden; labelView keeps whatever text it had.
        if (!TextUtils.isEmpty(hive.getLabel())) {
            labelView.setText(hive.getLabel());
            labelledIcon.setVisibility(View.VISIBLE);
        } else {
            labelledIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Set by updateQueenInfo: hiveQueenId is the hive-to-queen link record's id and queenId the
     * queen's own id. Both are null when the hive has no queen link.
     */
    private String queenId;
    private String hiveQueenId;

    /**
     * loadQueen returns the first link in descending order, limited to one, or null. The Queen
     * itself is then loaded separately to build the name, year and state line.
     */
    private void updateQueenInfo() {
        QueenRecord hivequeen = loadQueen();
        if (hivequeen != null) {
            hiveQueenId = hivequeen.getId();
            queenId = hivequeen.getQueenId();
        } else {
            queenId = null;
            hiveQueenId = null;
        }
        // With no queen (none yet, or deleted since), the queen views are cleared and the details
        // button hidden.
        if (queenId != null) {
            queenDetailsButton.setVisibility(View.VISIBLE);
            String title;
            Queen queen = loadQueenRecord(queenId);
            // For example, name "Blue" and year "2021" with a known state code give "Blue 2021
            // <state title>"; an unknown state code ends the line after the year.
            title = queen.getName() + " " + queen.getYear();
            int stateindex = Arrays.asList(queenStateValues).indexOf(queen.getState());
            if (stateindex != -1) {
                title += " " + queenStateTitles[stateindex];
            }
            queenView.setText(title);
            queenFlaggedIcon.setVisibility(Boolean.parseBoolean(queen.getFlagged()) ?
                    View.VISIBLE : View.GONE);
            queenStarredIcon.setVisibility(Boolean.parseBoolean(queen.getStarred()) ?
                    View.VISIBLE : View.GONE);
        } else {
            queenDetailsButton.setVisibility(View.GONE);
            queenView.setText("");
            queenFlaggedIcon.setVisibility(View.GONE);
            queenStarredIcon.setVisibility(View.GONE);
        }
    }

    /**
     * loadInspections asks for at most one row in descending order, so index 0 is the latest
     * inspection by that ordering; an empty list shows the zero-inspections text.
     */
    private void updateInspectionsText() {
        String last = getString(R.string.hive_inspection_last);
        List<HiveInspection> hiveInspections = loadInspections();
        String title;
        if (hiveInspections.size() == 0) {
            title = getString(R.string.hive_inspections_zero);
        } else {
            HiveInspection inspection = hiveInspections.get(0);
            title = last + " " + inspection.getInspectionDate() + " " + inspection.getDescription();
        }
        inspectionsView.setText(title);
    }

    /**
     * Builds a line from the latest component action, adding each part only when it is present or
     * known. For example, date D, action title A, number "3", type title T and frames "10" give
     * "<last> D A 3 T  - 10 <frames text>"; the double space comes from the trailing space before
     * " - ".
     */
    private void updateComponentsText() {
        String last = getString(R.string.hive_component_last);
        List<ActionRecord> actions = loadHiveComponents();
        String title;
        if (actions.size() == 0) {
            title = getString(R.string.hive_components_zero);
        } else {
            ActionRecord action = actions.get(0);
            title = last + " " + action.getActionDate() + " ";
            // An unknown action code is skipped, and the line goes straight from the date to the
            // component number.
            int actionindex = Arrays.asList(componentActionValues).indexOf(action.getAction());
            if (actionindex != -1) {
                title += componentActionTitles[actionindex] + " ";
            }
            if (action.getComponentNo() != null && !TextUtils.isEmpty(action.getComponentNo())) {
                title += action.getComponentNo() + " ";
            }
            int typeindex = Arrays.asList(componentTypeValues).indexOf(action.getType());
            if (typeindex != -1) {
                title += componentTypeTitles[typeindex] + " ";
            }
            if (action.getFramesNo() != null && !TextUtils.isEmpty(action.getFramesNo())) {
                title += " - " + action.getFramesNo() + " " + getString(R.string.hive_component_frames);
            }
        }
        componentsView.setText(title);
    }

    /**
     * Sets up only the session, the ids, the resource arrays and the click wiring. All data
     * loading waits for onResume, so the display is rebuilt on every return from a child screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hive_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = new AppPreferences(this);
        apiaryId = session.getCurrentApiaryId();

        hiveId = getIntent().getStringExtra("id");
        // After recreation the saved id replaces the intent extra; onSaveInstanceState writes this
        // key.
        if (savedInstanceState != null) {
            hiveId = savedInstanceState.getString("hive_id_saved");
        }

        // These must be loaded here because onResume, which follows onCreate, indexes into them.
        strengthTitles = getResources().getStringArray(R.array.hive_bees_strengthtype_titles);
        strengthValues = getResources().getStringArray(R.array.hive_bees_strengthtype_values);
        stateValues = getResources().getStringArray(R.array.hive_state_values);
        stateTitles = getResources().getStringArray(R.array.hive_state_titles);
        typeValues = getResources().getStringArray(R.array.hive_type_values);
        typeTitles = getResources().getStringArray(R.array.hive_type_titles);
        queenStateTitles = getResources().getStringArray(R.array.queen_state_titles);
        queenStateValues = getResources().getStringArray(R.array.queen_state_values);
        componentTypeTitles = getResources().getStringArray(R.array.hive_component_type_titles);
        componentTypeValues = getResources().getStringArray(R.array.hive_component_type_values);
        componentActionTitles = getResources().getStringArray(R.array.hive_component_action_titles);
        componentActionValues = getResources().getStringArray(R.array.hive_component_action_values);

        numberView = (TextView) findViewById(R.id.hive_details_number_TextView);
        labelView = (TextView) findViewById(R.id.hive_details_label_TextView);
        starredIcon = (ImageView) findViewById(R.id.hive_details_starred_ImageView);
        flaggedIcon = (ImageView) findViewById(R.id.hive_details_flagged_ImageView);
        labelledIcon = (ImageView) findViewById(R.id.hive_details_labelled_ImageView);
        infoView = (TextView) findViewById(R.id.hive_details_info_TextView);
        queenView = (TextView) findViewById(R.id.hive_details_queen_TextView);
        queenStarredIcon = (ImageView) findViewById(R.id.hive_details_queen_starred_ImageView);
        queenFlaggedIcon = (ImageView) findViewById(R.id.hive_details_queen_flagged_ImageView);
        inspectionsView = (TextView) findViewById(R.id.hive_details_inspections_TextView);
        componentsView = (TextView) findViewById(R.id.hive_details_components_TextView);

        // Each view below is looked up once and bound to its forwarding handler; the casts assume
        // the layout's view types match.
        editView = (TextView) this.findViewById(R.id.hive_details_edit_TextView);
        editView.setOnClickListener((v) -> onEditClick(v));
        flagMarkView = (TextView) this.findViewById(R.id.hive_details_mark_flagged_TextView);
        flagMarkView.setOnClickListener((v) -> onFlagClick(v));
        starMarkView = (TextView) this.findViewById(R.id.hive_details_add_star_TextView);
        starMarkView.setOnClickListener((v) -> onStarClick(v));
        labelMarkView = (TextView) this.findViewById(R.id.hive_details_apply_label_TextView);
        labelMarkView.setOnClickListener((v) -> onApplyLabelClick(v));

        historyLayout = (LinearLayout) this.findViewById(R.id.hive_details_history_LinearLayout);
        historyLayout.setOnClickListener((v) -> onHistoryClick(v));

        graphLayout = (LinearLayout) this.findViewById(R.id.hive_details_graph_LinearLayout);
        graphLayout.setOnClickListener((v) -> onGraphClick(v));

        inspectionsButton = (Button) this.findViewById(R.id.hive_details_inspections_Button);
        inspectionsButton.setOnClickListener((v) -> onInspectionsClick(v));

        componentsButton = (Button) this.findViewById(R.id.hive_details_components_Button);
        componentsButton.setOnClickListener((v) -> onComponentsClick(v));

        reminderLayout = (LinearLayout) this.findViewById(R.id.hive_details_reminder_LinearLayout);
        reminderLayout.setOnClickListener((v) -> onReminderClick(v));

        transferLayout = (LinearLayout) this.findViewById(R.id.hive_details_transfer_LinearLayout);
        transferLayout.setOnClickListener((v) -> onTransferClick(v));

        duplicateLayout = (LinearLayout) this.findViewById(R.id.hive_details_duplicate_LinearLayout);
        duplicateLayout.setOnClickListener((v) -> onDuplicateClick(v));

        barcodeLayout = (LinearLayout) findViewById(R.id.hive_details_barcode_LinearLayout);
        barcodeLayout.setOnClickListener((v) -> onBarcodeClick(v));

        nfcLayout = (LinearLayout) findViewById(R.id.hive_details_nfc_LinearLayout);
        nfcLayout.setOnClickListener((v) -> onNfcClick(v));

        queenDetailsButton = (Button) findViewById(R.id.hive_details_queen_details_Button);
        queenDetailsButton.setOnClickListener((v) -> onQueenDetailsClick(v));

        queenAddButton = (Button) findViewById(R.id.hive_details_queen_add_Button);
        queenAddButton.setOnClickListener((v) -> onQueenAddClick(v));

        queenHistoryButton = (Button) findViewById(R.id.hive_details_queens_history_Button);
        queenHistoryButton.setOnClickListener((v) -> onQueenHistoryClick(v));

        notesLayout = (LinearLayout) this.findViewById(R.id.hive_details_notes_LinearLayout);
        notesLayout.setOnClickListener((v) -> onNotesClick(v));

        feedingsLayout = (LinearLayout) this.findViewById(R.id.hive_details_feedings_LinearLayout);
        feedingsLayout.setOnClickListener((v) -> onFeedingsClick(v));

        treatmentsLayout = (LinearLayout) this.findViewById(R.id.hive_details_treatments_LinearLayout);
        treatmentsLayout.setOnClickListener((v) -> onTreatmentsClick(v));

        varroaLayout = (LinearLayout) this.findViewById(R.id.hive_details_varroa_mites_LinearLayout);
        varroaLayout.setOnClickListener((v) -> onVarroaClick(v));

        weightsLayout = (LinearLayout) findViewById(R.id.hive_details_weights_LinearLayout);
        weightsLayout.setOnClickListener((v) -> onWeightsClick(v));

        harvestsLayout = (LinearLayout) findViewById(R.id.hive_details_harvests_LinearLayout);
        harvestsLayout.setOnClickListener((v) -> onHarvestsClick(v));

        timelineLayout = (LinearLayout) findViewById(R.id.hive_details_timeline_LinearLayout);
        timelineLayout.setOnClickListener((v) -> onTimelineClick(v));

        printLayout = (LinearLayout) findViewById(R.id.hive_details_print_LinearLayout);
        printLayout.setOnClickListener((v) -> onPrintClick(v));

        infoButton = (Button) findViewById(R.id.hive_details_info_Button);
        infoButton.setOnClickListener((v) -> onInfoClick(v));

        todoLayout = (LinearLayout) findViewById(R.id.hive_details_todo_LinearLayout);
        todoLayout.setOnClickListener((v) -> onTodoClick(v));

        filesLayout = (LinearLayout) findViewById(R.id.hive_details_files_LinearLayout);
        filesLayout.setOnClickListener((v) -> onFilesClick(v));

        voiceLayout = (LinearLayout) findViewById(R.id.hive_details_voice_LinearLayout);
        voiceLayout.setOnClickListener((v) -> onVoiceClick(v));
    }

    /**
     * The hive_details menu supplies the tip and delete items that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.hive_details, menu);
        return true;
    }

    /**
     * Tip and delete open dialogs, the toolbar's home arrow closes the screen, and any other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_tip) {
            showTipDialog();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_hive_delete) {
            confirmDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * refreshHiveDetails must run first because it reloads flagged and starred, which
     * updateFlagText and updateStarText read. The queen, inspection and component lines are then
     * each re-queried.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshHiveDetails();
        updateFlagText();
        updateStarText();
        updateQueenInfo();
        updateInspectionsText();
        updateComponentsText();
    }

    /**
     * Stores only the hive id; everything else is reloaded in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("hive_id_saved", hiveId);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The tip text comes from getText, so any styling in the string resource is kept. OK marks the
     * tip as seen through onTipOk.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hive_title);
        builder.setIcon(R.drawable.ic_hives);
        View v = getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView tip = (TextView) v.findViewById(R.id.tip_textView);
        tip.setText(getText(R.string.hive_tip));
        builder.setView(v);
        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> {
            onTipOk(dialog, id);
        });
        builder.create().show();
    }

    /**
     * Moves the hive to the chosen apiary. When exactly one row is updated, it reloads and logs
     * the hive, adds a note such as "<transfer text> North field", shows the saved toast and
     * closes the screen. Any other count shows an error and the screen stays open.
     */
    @Override
    public void onApiarySet(String apiaryid, String title) {
        int updated = transferHive(hiveId, apiaryid);
        if (updated == 1) {
            HiveRecord hive = loadHive(hiveId);
            syncHive(hive);

            Note note = createNote(getString(R.string.action_hive_transfer) + " " + title);
            syncSave("notes", note.getId(), note);

            Toast.makeText(this, getString(R.string.dialog_saved),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty or null label clears the hive's label, which still counts as success. A note is
     * written only when a label is set, and the icon follows isLabelled.
     */
    @Override
    public void onLabelSet(String label) {
        boolean isLabelled = !TextUtils.isEmpty(label);
        int updated = updateHive(hiveId, null, null, label);
        if (updated == 1) {
            this.label = label;

            HiveRecord hive = loadHive(hiveId);
            syncHive(hive);

            if (isLabelled) {
                Note note = createNote(label);
                syncSave("notes", note.getId(), note);
            }

            setLabelVisible(isLabelled);
        } else {
            Toast.makeText(this, getString(R.string.dialog_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Duplication is blocked when the count has reached the limit and there is no active
     * subscription. For example, with a limit of 5, 5 hives and no subscription the subscription
     * dialog appears, while 4 hives go on to confirmation. An active subscription skips the limit
     * entirely.
     */
    private void checkDuplicateAllowed() {
        int nh = countHives();
        int limit = session.getSubscriptionLimit();
        if (nh >= limit && !SubscriptionHelper.isActive(this)) {
            showSubscriptionDialog();
            return;
        }
        confirmDuplicate();
    }

    /**
     * Like every database helper below, this opens its own ApiaryDatabase and closes it before
     * returning, so results are used after the connection is closed.
     */
    private HiveRecord loadHive(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        HiveRecord hive = db.findHive(id);
        db.close();
        return hive;
    }

    private HiveRecord persistHive(HiveRecord hive) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        hive = db.insertHive(hive);
        db.close();
        return hive;
    }

    private HiveStatus persistHistory(HiveStatus status) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        status = db.insertHiveHistory(status);
        db.close();
        return status;
    }

    /**
     * Returns the row count from setHiveFlags; callers treat exactly 1 as success. Each caller
     * fills one of the three value arguments and passes null for the rest.
     */
    private int updateHive(String id, String flagged, String starred, String label) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        int updated = db.setHiveFlags(id, flagged, starred, label);
        db.close();
        return updated;
    }

    /**
     * Returns the affected row count; onApiarySet acts only when it is 1.
     */
    private int transferHive(String id, String apiaryid) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        int updated = db.setHiveApiary(id, apiaryid);
        db.close();
        return updated;
    }

    /**
     * Compared against the subscription limit in checkDuplicateAllowed.
     */
    private int countHives() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        int count = db.countHives();
        db.close();
        return count;
    }

    /**
     * The order "DESC" and the limit "1" are passed as strings, so the list has at most one
     * element.
     */
    private List<HiveInspection> loadInspections() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        List<HiveInspection> inspections = db.listHiveInspections(hiveId, "DESC", "1");
        db.close();
        return inspections;
    }

    /**
     * Both filter arguments are null here, with the same descending order and limit of one as the
     * inspection query.
     */
    private List<ActionRecord> loadHiveComponents() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        List<ActionRecord> components = db.listHiveComponents(hiveId, null, null, "DESC", "1");
        db.close();
        return components;
    }

    /**
     * Returns null when the hive has no queen link, which updateQueenInfo turns into hidden queen
     * views.
     */
    private QueenRecord loadQueen() {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        List<QueenRecord> hivequeens = db.listHiveQueens(hiveId, "DESC", "1");
        db.close();
        return hivequeens.size() != 0 ? hivequeens.get(0) : null;
    }

    /**
     * Called by deleteHive with the session apiary and this hive, while the hive row still exists.
     */
    private List<Queen> queryQueens(String apiaryid, String hiveid) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        List<Queen> queens = db.listQueens(apiaryid, hiveid);
        db.close();
        return queens;
    }

    private Queen loadQueenRecord(String queenid) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        Queen queen = db.findQueen(queenid);
        db.close();
        return queen;
    }

    /**
     * Writes today's date in day/month/four-digit-year form in the default locale, the given
     * title, an empty description and the current hive and session apiary. It returns the inserted
     * note so the caller can log its id for sync.
     */
    private Note createNote(String title) {
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(new Date());
        Note note = new Note();
        note.setNoteDate(date);
        note.setTitle(title);
        note.setDescription("");
        note.setHiveId(hiveId);
        note.setApiaryId(apiaryId);
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        note = db.insertNote(note);
        db.close();
        return note;
    }

    /**
     * The id is parsed with Integer.parseInt, so a non-numeric id throws NumberFormatException.
     */
    private void deleteHiveFromDb(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteHive(Integer.parseInt(id));
        db.close();
    }

    /**
     * Queen ids are parsed the same way, and a non-numeric id throws.
     */
    private void deleteQueen(String id) {
        ApiaryDatabase db = new ApiaryDatabase(this);
        db.openDatabase();
        db.deleteQueen(Integer.parseInt(id));
        db.close();
    }

    /**
     * Logs an update under "hives" keyed by the hiveId field, not by the passed record's id.
     */
    private void syncHive(HiveRecord hive) {
        SyncManager manager = new SyncManager(this);
        manager.logUpdate("hives", hiveId, hive);
    }

    /**
     * Logs a create entry; used for the new hive, its history row and every note.
     */
    private void syncSave(String table, String entityId, Object record) {
        SyncManager manager = new SyncManager(this);
        manager.logCreate(table, entityId, record);
    }

    /**
     * Logs the deletion of one record by its id.
     */
    private void syncDelete(String table, String entityId) {
        SyncManager manager = new SyncManager(this);
        manager.logDelete(table, entityId);
    }

    /**
     * Logs deletion of every row in the table whose given field equals the value.
     */
    private void syncDeleteWhere(String table, String filedName, String filedValue) {
        SyncManager manager = new SyncManager(this);
        manager.logDeletes(table, filedName, filedValue);
    }

    // Deletions are logged for sync before the rows are removed locally
    private void deleteHive() {
        // Queens are fetched first, and all their sync deletes (the queen, its links and its
        // history) are logged in one loop before a second loop removes the queens locally.
        List<Queen> queens = queryQueens(apiaryId, hiveId);
        for (Queen queen : queens) {
            syncDelete("queens", queen.getId());
            syncDeleteWhere("hivequeens", "queenid", queen.getId());
            syncDeleteWhere("queenshistory", "queenid", queen.getId());
        }
        for (Queen queen : queens) {
            deleteQueen(queen.getId());
        }
        // Every table keyed by hiveid is logged for deletion; only the hive row itself is then
        // removed locally, in the last step.
        syncDelete("hives", hiveId);
        syncDeleteWhere("hiveshistory", "hiveid", hiveId);
        syncDeleteWhere("hiveinspections", "hiveid", hiveId);
        syncDeleteWhere("hivecomponents", "hiveid", hiveId);
        syncDeleteWhere("notes", "hiveid", hiveId);
        syncDeleteWhere("feedings", "hiveid", hiveId);
        syncDeleteWhere("treatments", "hiveid", hiveId);
        syncDeleteWhere("hiveweights", "hiveid", hiveId);
        syncDeleteWhere("harvests", "hiveid", hiveId);
        syncDeleteWhere("todos", "hiveid", hiveId);
        syncDeleteWhere("varroamites", "hiveid", hiveId);
        deleteHiveFromDb(hiveId);
    }
}
