/*
 * Queues the subscription check as WorkManager jobs that run only while a network connection is
 * available: either a one-off run or a repeat every seven days, each under its own unique work
 * name.
 */
package com.soltavia.apiarybook.subscription;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class SubscriptionScheduler {
    private Context context;


    public SubscriptionScheduler(Context context) {
        this.context = context;
    }


    public void scheduleOnce() {
        Constraints.Builder ccb = new Constraints.Builder();
        ccb.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints myConstraints = ccb.build();
        OneTimeWorkRequest order = new OneTimeWorkRequest.Builder(SubscriptionWorker.class)
                .setConstraints(myConstraints)
                .build();
        // REPLACE cancels any pending one-off run under this name and queues the new one, so
        // repeated calls leave only a single pending check.
        WorkManager.getInstance(context).beginUniqueWork("subscription_unique_work", ExistingWorkPolicy.REPLACE, order).enqueue();
    }

    public void schedulePeriodic() {
        Constraints.Builder ccb = new Constraints.Builder();
        ccb.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints myConstraints = ccb.build();
        PeriodicWorkRequest orders = new PeriodicWorkRequest.Builder(SubscriptionWorker.class, 7, TimeUnit.DAYS)
                .setConstraints(myConstraints)
                .build();
        // KEEP leaves an existing schedule untouched, so calling this after every successful check
        // does not restart the seven-day period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("subscription_periodic_work", ExistingPeriodicWorkPolicy.KEEP, orders);
    }

    public void cancelPeriodic() {
         // The name must match the one used in schedulePeriodic; one-off work queued by
         // scheduleOnce is not cancelled here.
         WorkManager.getInstance(context).cancelUniqueWork("subscription_periodic_work");
    }
}
