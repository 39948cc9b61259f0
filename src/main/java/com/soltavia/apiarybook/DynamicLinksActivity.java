/*
 * Reads a Firebase Dynamic Link from the intent that launched this screen. Based on the link's
 * last path segment, it opens one of five screens after a one-second delay, builds that screen's
 * parent back stack and finishes itself. When there is no link or the lookup fails, it shows an
 * error toast and stays open. A segment that matches none of the five cases does nothing, so this
 * screen remains showing.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class DynamicLinksActivity extends AppCompatActivity {

    /**
     * The no-argument Handler posts to the looper of the current thread. This is the main thread,
     * because the success listener is registered with this activity. The Runnable runs after 1000
     * ms.
     */
    private void openActivityDelayed(final Class activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openActivity(activity);
            }
        }, 1000);
    }

    private void openActivity(Class activity) {

        Intent intent = new Intent(this, activity);
        TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(this);
        // Adds the parent activities declared for the target before it, so Back from the target
        // goes to its parent rather than leaving the app.
        stackBuilder.addNextIntentWithParentStack(intent);
        stackBuilder.startActivities();
        // Finishing here keeps this screen out of the new back stack.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dynamic_links);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // No up arrow, because this screen is an entry point with nothing to go back to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData bundle) {

                        Uri deepLink = null;
                        // The link data is null when the intent carries no dynamic link.
                        if (bundle != null) {
                            deepLink = bundle.getLink();
                        }

                        if (deepLink != null) {

                            // TextUtils.equals also handles a null segment, which then matches no
                            // case. For example, a link whose path ends in /events opens
                            // EventsSuggestedActivity.
                            String lastPathSegment = deepLink.getLastPathSegment();
                            //If add apiary case
                            if (TextUtils.equals(lastPathSegment, "addapiary")) {

                                openActivityDelayed(ApiaryActivity.class);
                            } else if (TextUtils.equals(lastPathSegment, "producttour")) {
                                openActivityDelayed(ProductTourActivity.class);
                            } else if (TextUtils.equals(lastPathSegment, "membershipcard")) {
                                openActivityDelayed(CardActivity.class);
                            } else if (TextUtils.equals(lastPathSegment, "events")) {
                                openActivityDelayed(EventsSuggestedActivity.class);
                            } else if (TextUtils.equals(lastPathSegment, "doing")) {
                                openActivityDelayed(DoingActivity.class);
                            }
                        } else {

                            // A null link, for example from a normal launch without a link, is
                            // reported as an error rather than ignored.
                            Toast.makeText(DynamicLinksActivity.this,
                                    DynamicLinksActivity.this.getString(R.string.dialog_error),
                                    Toast.LENGTH_LONG).show();
                            Log.d("DynamicLinksActivity", "getDynamicLink: no deep link found.");
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed lookup is logged with its exception and shown as a short error
                        // toast; the screen stays open.
                        Log.w("DynamicLinksActivity", "getDynamicLink:onFailure", e);

                        Toast.makeText(DynamicLinksActivity.this,
                                DynamicLinksActivity.this.getString(R.string.dialog_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
