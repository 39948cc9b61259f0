package com.soltavia.apiarybook;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a closing screen for two seconds, then ends the app's whole process.
 */
public class FinishActivity extends AppCompatActivity {

    //Wait for 2 seconds before ending this activity
    private static int delayMillis = 2000;

    private void scheduleFinish() {

        try {

            //After a short delay, finish this activity
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }

            }, delayMillis);

        } catch (Exception e) {
            Log.e("FinishActivity", e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        //finish this activity after a short delay
        scheduleFinish();
    }

    @Override
    protected void onDestroy() {
        //End the application process
        android.os.Process.killProcess(android.os.Process.myPid());
        // killProcess runs before super.onDestroy, so the super call is normally never reached.
        // Killing the process also ends every other activity of the app.
        super.onDestroy();
    }

}
