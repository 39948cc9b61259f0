/*
 * Plain information dialog: its icon, title and text come from the arguments set by newInstance,
 * and a single OK button closes it.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;

public class TipDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Values are kept in the arguments rather than in fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static TipDialog newInstance(int iconId, String title, String text) {
        TipDialog tipDialog = new TipDialog();
        Bundle args = new Bundle();
        args.putInt("iconId", iconId);
        args.putString("title", title);
        args.putString("text", text);
        tipDialog.setArguments(args);
        return tipDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is read without a check, so the fragment should be created through
        // newInstance.
        int iconId = getArguments().getInt("iconId");
        String title = getArguments().getString("title");
        String text = getArguments().getString("text");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setIcon(iconId);
        // Inflated with no parent; the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView textView = view.findViewById(R.id.tip_textView);
        textView.setText(text);
        builder.setView(view);

        builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());

        return builder.create();
    }
}
