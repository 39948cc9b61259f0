/*
 * Lets the user pick one apiary from those stored in the local database and reports the chosen id
 * and name to the host activity. onCreate reads a preset id from the arguments, and onCreateDialog
 * loads the apiaries and checks the row whose id matches. A row tap records that apiary, and OK
 * hands the recorded pair to the listener that onAttach took from the context. Cancel and plain
 * dismissal call nothing, so the host only hears about a choice through OK.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;

import java.util.ArrayList;
import java.util.List;

public class ApiaryDialog extends androidx.fragment.app.DialogFragment {

    /**
     * The host activity must implement this; onAttach casts its context to it, and OK is the only
     * caller.
     */
    public interface OnApiarySetListener {
        void onApiarySet(String id, String name);
    }

    private OnApiarySetListener listener;
    /**
     * May be preset from the "apiaryid" argument. selectedApiaryName is taken from the matching
     * apiary when the dialog is built, or from a tapped row.
     */
    private String selectedApiaryId = "";
    private String selectedApiaryName = "";

    /**
     * Row positions equal list indices because onCreateDialog builds the labels by walking
     * apiaries in order, so index which is the same Apiary whose name was shown in that row.
     */
    private void onApiarySelected(List apiaries, DialogInterface dialog, int which) {
        selectedApiaryId = ((Apiary)apiaries.get(which)).getId();
        selectedApiaryName = ((Apiary)apiaries.get(which)).getApiary();
    }

    /**
     * Sends whatever was set last: a tapped row, or else the preset id with the name found for it.
     * With no tap and no match, the name is still the empty string.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        listener.onApiarySet(selectedApiaryId, selectedApiaryName);
    }

    /**
     * The database is opened, read and closed before the list is returned, so the connection is
     * not kept open while the dialog is showing.
     */
    private List<Apiary> loadApiaries() {
        final ApiaryDatabase apiaries = new ApiaryDatabase(getActivity());
        apiaries.openDatabase();
        List<Apiary> items = apiaries.listApiaries();
        apiaries.close();
        return items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Apiary> apiaries = loadApiaries();
        final List<String> choices = new ArrayList<>();
        // -1 tells setSingleChoiceItems to check no row; it stays that way when no apiary id
        // equals the preset.
        int selectedIndex = -1;
        for(Apiary apiary : apiaries) {
            choices.add(apiary.getApiary());

            // TextUtils.equals also copes with null ids. If several apiaries share the id, the
            // last one wins both the index and the name.
            if(TextUtils.equals(apiary.getId(), selectedApiaryId)) {
                selectedIndex = apiaries.indexOf(apiary);
                selectedApiaryName = apiary.getApiary();
            }
        }

        // setSingleChoiceItems takes a CharSequence array, so the labels are copied into one in
        // list order.
        CharSequence[] array = choices.toArray(new CharSequence[choices.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_apiary_title);
        builder.setIcon(R.drawable.ic_apiaries);
        builder.setSingleChoiceItems(array, selectedIndex, (dialog, which) -> onApiarySelected(apiaries, dialog, which));
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onOkClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> { });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here with a readable message, not
        // later when OK is pressed.
        try {
            listener = (OnApiarySetListener)context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement OnApiarySetListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            selectedApiaryId = getArguments().getString("apiaryid");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment no longer holds the activity after it detaches.
        listener = null;
    }
}
