/*
 * Collects an email address, checks that it is non-empty and matches Patterns.EMAIL_ADDRESS, and
 * sends it as a subscription request on a background AsyncTask. The reply is parsed as an
 * ApiResponse with Gson. onCreateDialog only creates the buttons. onResume rebinds them so that
 * validation failures and failed requests leave the dialog open for another try. SubscribeTask
 * reports every outcome with a toast and dismisses the dialog only when the server reports no
 * error.
 */
package com.soltavia.apiarybook.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.soltavia.apiarybook.R;
import com.soltavia.apiarybook.api.response2.ApiResponse;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.google.gson.Gson;

import java.io.IOException;

public class NewsletterDialogFragment extends androidx.fragment.app.DialogFragment {

    //views
    private EditText emailEditText;

    public NewsletterDialogFragment() {
    }

    private void sendSubscription(String email) {
        // When there is no network, only a toast is shown, no request is made, and the dialog
        // stays open.
        if (NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
            // The address is URI-encoded so characters such as + or & cannot break the query
            // string.
            String address = "https://www.newsletter-host.example/php/newsletter.php?email=" + Uri.encode(email);
            // The download runs off the main thread; onPostExecute comes back on the main thread
            // to show toasts and touch the dialog.
            new SubscribeTask().execute(new String[]{address});
        } else {
            Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onSubmitClicked(View v) {
        String email = emailEditText.getText().toString();

        // The empty check comes first so an empty field and a malformed address each get their own
        // message.
        if (!TextUtils.isEmpty(email)) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                sendSubscription(email);
            } else {
                Toast.makeText(getActivity(), getString(R.string.newsletter_email_error), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.newsletter_email_empty), Toast.LENGTH_LONG).show();
        }
    }

    // the positive button validates the address itself instead of closing the dialog
    @Override
    public void onResume() {
        super.onResume();
        AlertDialog dialog = (AlertDialog) getDialog();
        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> onSubmitClicked(v));
        Button negative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        // Replacing the listener removes the default close-on-click, so cancel has to close the
        // dialog explicitly.
        negative.setOnClickListener(v -> dialog.cancel());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.newsletter_title));
        builder.setIcon(R.drawable.ic_note);
        builder.setCancelable(false);

        //add custom layout
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_newsletter, null);
        emailEditText = view.findViewById(R.id.newsletter_email_EditText);

        builder.setView(view);
        // Empty handlers just create the buttons. onResume replaces their click listeners so that
        // pressing send does not close the dialog.
        builder.setPositiveButton(R.string.newsletter_send, (dialog, which) -> {
        });
        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
        });

        return builder.create();
    }

    private class SubscribeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // Returns the raw response body, which onPostExecute parses.
                return NetworkUtils.downloadUrl(params[0]);
            } catch (IOException e) {
                // Turns any IOException into the "error" sentinel that onPostExecute tests for.
                return "error";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Toast toast;

                // A download failure, a response with error set, and any exception while parsing
                // all show the same dialog_error toast.
                if (result.equals("error")) {
                    toast = Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Gson gJson = new Gson();
                    ApiResponse json = gJson.fromJson(result, ApiResponse.class);

                    // getError false means the server accepted the address.
                    if (!json.getError()) {
                        Toast.makeText(getActivity(), getString(R.string.newsletter_subscribed), Toast.LENGTH_SHORT).show();
                        AlertDialog dialog = (AlertDialog) getDialog();
                        // Closed only on success, so after any failure the typed address stays in
                        // place for a retry.
                        dialog.dismiss();
                    } else {
                        toast = Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            } catch (Exception e) {
                // The task can finish after the fragment has left its activity, so the toast is
                // skipped when there is no activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
