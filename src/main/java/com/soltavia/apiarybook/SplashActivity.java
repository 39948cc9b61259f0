/*
 * Shows a splash screen, records the launch time, and after a delay opens the next screen.
 * onCreate stores the time and reads an optional notification title and message from the launching
 * intent, then schedules a runnable on a handler. When it runs, the runnable opens the product
 * tour if it has not been shown, otherwise the news screen when a notification message arrived, or
 * else the main screen, and then finishes the splash. onStop removes the pending runnable and
 * onRestart schedules it again, so leaving before the delay ends postpones navigation until the
 * user returns.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import com.soltavia.apiarybook.util.AppPreferences;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    /**
     * Empty by default; only a non-empty message routes the splash to the news screen.
     */
    private String notificationTitle = "";
    private String notificationMessage = "";
    private AppPreferences appPreferences = null;
    /**
     * Created during field initialisation, so it is bound to the main thread's looper and the
     * runnable runs there.
     */
    private final Handler navigationHandler = new Handler();
    private Runnable navigationRunnable = null;

    // Opens the next screen after a short delay.
    private void scheduleNavigation() {
        try {
            this.navigationRunnable = new Runnable() {
                @Override
                public void run() {
                    if (SplashActivity.this.appPreferences.getProductTourShown()) {
                        if (!SplashActivity.this.notificationMessage.isEmpty()) {
                            SplashActivity.this.openNewsActivity();
                        } else {
                            SplashActivity.this.launchActivity(MainActivity.class);
                        }
                    } else {
                        SplashActivity.this.launchActivity(ProductTourActivity.class);
                    }
                    SplashActivity.this.finish();
                }
            };
            // The delay is in milliseconds; the runnable is kept in a field so onStop can cancel
            // it.
            this.navigationHandler.postDelayed(this.navigationRunnable, 2000L);
        } catch (Exception e) {
            Log.e("SplashActivity", e.toString());
        }
    }

    // Marks the app as unused when more than a week passed since the last launch.
    private void recordLaunchTime() {
        long appLastOpen = this.appPreferences.getAppLastOpen();
        // A stored value of 0 counts as no previous launch and never marks the app unused. toDays
        // truncates, so a gap of 7 days and 23 hours counts as 7 and does not pass the check,
        // while 8 full days does.
        if (appLastOpen != 0 && TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - appLastOpen) > 7) {
            this.appPreferences.setAppNotUsed(Boolean.TRUE);
        }
        // Written after the check so the comparison above uses the previous launch rather than
        // this one.
        this.appPreferences.setAppLastOpen(System.currentTimeMillis());
    }

    private void launchActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    private void openNewsActivity() {
        Intent intent = new Intent(this, NewsActivity.class);
        intent.putExtra("title", this.notificationTitle);
        intent.putExtra("message", this.notificationMessage);
        // The news intent is pushed with any parent activities declared for it beneath, so going
        // back from it lands on that parent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        stackBuilder.startActivities();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        this.appPreferences = new AppPreferences(this);
        recordLaunchTime();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("NotificationTitle")) {
                this.notificationTitle = extras.getString("NotificationTitle");
            }
            if (extras.containsKey("NotificationMessage")) {
                this.notificationMessage = extras.getString("NotificationMessage");
            }
        }
        scheduleNavigation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        scheduleNavigation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null until the first scheduleNavigation call has built the runnable.
        if (this.navigationRunnable != null) {
            this.navigationHandler.removeCallbacks(this.navigationRunnable);
        }
    }
}
