/*
 * Bottom sheet offering two actions on text passed in the arguments: copy it to the clipboard or
 * send it through the system share chooser. onCreate reads the subject, text and address, and
 * onCreateView wires the two rows to these actions. Each action closes the sheet once it has run.
 */
package com.soltavia.apiarybook.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.soltavia.apiarybook.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ShareSheet extends BottomSheetDialogFragment {
    /**
     * All three start empty and are replaced from the arguments in onCreate; the subject is sent
     * on its own, while text and address are always joined.
     */
    private String subject = "";
    private String text = "";
    private String address = "";

    private void onCopyInfoClicked(View aView) {
        // Copies first and then dismisses, so the toast is shown while the fragment is still
        // attached.
        copyToClipboard();
        dismiss();
    }

    private void onMoreOptionsClicked(View aView) {
        shareExternally();
        dismiss();
    }

    private void copyToClipboard() {
        final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The subject becomes the clip label; text and address are joined with a space.
        final ClipData clip = ClipData.newPlainText(subject, text + " " + address);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), getString(R.string.action_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Text "Queen seen" with address "Field A" gives EXTRA_TEXT "Queen seen Field A", and the
     * subject goes into EXTRA_SUBJECT.
     */
    private void shareExternally() {
        try {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String text1 = subject;
            String text2 = text + " " + address;
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, text1);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text2);
            // The chooser makes the system ask which app to use each time; any exception while
            // starting it is caught and a toast is shown.
            Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.share_to));
            startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before the fragment is created, because it is read
        // without a null check.
        subject = getArguments().getString("subject");
        text = getArguments().getString("text");
        address = getArguments().getString("address");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the bottom sheet attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_share_actions, container, false);

        LinearLayout copyInfo = view.findViewById(R.id.share_copy_info);
        copyInfo.setOnClickListener(aView -> onCopyInfoClicked(aView));

        LinearLayout moreOptions = view.findViewById(R.id.share_more_options);
        moreOptions.setOnClickListener(aView -> onMoreOptionsClicked(aView));

        return view;
    }


}
