/*
 * Queues one cloud backup run through WorkManager. The run happens only while a network connection
 * is available.
 */
package com.soltavia.apiarybook.backup;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BackupScheduler {

    private Context context;

    public BackupScheduler(Context context) {
        this.context = context;
    }

    public void schedulePeriodicBackup() {

        // setup work manager to perform backup
        Constraints.Builder constraintsBuilder  = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder workBuilder =
                new OneTimeWorkRequest.Builder(CloudBackupWorker.class).setConstraints(constraints);
        OneTimeWorkRequest simpleRequest = workBuilder.build();

        // Under a unique name with REPLACE, a new call cancels any pending backup of this name, so
        // at most one stays queued.
        WorkManager.getInstance(context)
                .beginUniqueWork("cloud_backup_unique_work", ExistingWorkPolicy.REPLACE, simpleRequest)
                .enqueue();
    }
}
