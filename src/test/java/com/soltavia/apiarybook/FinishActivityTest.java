/*
 * Opens FinishActivity, waits two seconds, then checks that no activity is left on top and that
 * the app's own process was killed, so the next start begins afresh.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest {

    @Test
    public void endsTheAppAfterARestoreSoTheNextStartReadsTheRestoredData() {
        AppHost host = AppHost.open(FinishActivity.class).wait(2000);
        assertNull(host.top());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
