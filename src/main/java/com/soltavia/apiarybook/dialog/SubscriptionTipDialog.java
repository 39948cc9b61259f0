/*
 * Tells the user that a subscription is needed, with a default or supplied explanation, and offers
 * to open the subscription plans screen. Subscribe starts that activity and Cancel just closes the
 * dialog.
 */
package com.soltavia.apiarybook.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.SubscriptionPlansActivity;

public class SubscriptionTipDialog extends androidx.fragment.app.DialogFragment {

    private void onSubscribeClicked(DialogInterface dialog, int which) {
        Intent intent=new Intent(getActivity(), SubscriptionPlansActivity.class);
        // Started from the dialog's fragment; the AlertDialog closes itself after the button
        // handler runs.
        startActivity(intent);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = getString(R.string.subscription_tip);
        // Whenever an arguments bundle is set, its "text" value replaces the default, even if that
        // key is absent.
        if(getArguments()!=null) {
            text = getArguments().getString("text");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.subscription_error);
        builder.setIcon(R.drawable.ic_backup);
        // Inflated with no parent because the AlertDialog provides the container once setView is
        // called.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_tip, null);
        TextView textView = view.findViewById(R.id.tip_textView);
        textView.setText(text);
        builder.setView(view);

        builder.setPositiveButton(R.string.subscription_subscribe, (dialog, which) -> onSubscribeClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }
}
