package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.soltavia.apiarybook.api.ApiService;
import com.soltavia.apiarybook.user.model.RegisterRequest;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.List;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** What the tests of the account, backup, sync and subscription screens share. */
final class Accounts {

    static final String PASSWORD = "Secret1!";

    static AppPreferences prefs() {
        return new AppPreferences(AppHost.app());
    }

    /** The backend as another client (the web site, another device) reaches it. */
    static ApiService api() {
        AppHost.backend();
        return new Retrofit.Builder().baseUrl("https://web.apiarybook.com/").addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
    }

    /** An account made on the web site; returns its email. */
    static String account(String name) throws Exception {
        String email = name.toLowerCase() + System.nanoTime() + "@example.com";
        RegisterRequest request = new RegisterRequest();
        request.setEmail(email);
        request.setPassword(PASSWORD);
        request.setConfirmPassword(PASSWORD);
        request.setName(name);
        request.setSurname("Bee");
        assertEquals(200, api().register(request).execute().code());
        return email;
    }

    /** Signs in through the login screen, as the user does. */
    static String signIn(String email) {
        AppHost host = AppHost.open(LoginActivity.class);
        host.type("login_email", email).type("login_password", PASSWORD).click("login_button");
        host.waitFor(() -> host.top() == null);
        assertEquals(email, prefs().getUserEmail());
        return "Bearer " + prefs().getAccessToken();
    }

    /**
     * A WorkManager of this test's app on background threads, as the app's start would make it
     * (the one made by an earlier test's start holds that test's app).
     */
    static WorkManager workManager() {
        AppHost.installProviders();
        // Android names the app's process after its package; WorkManager runs work only there
        AppHost.app().getApplicationInfo().processName = AppHost.app().getPackageName();
        // a phone's network is checked to reach the internet; WorkManager waits for that
        ConnectivityManager network = AppHost.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), capabilities);
        Configuration config = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(AppHost.app(), config, new WorkManagerTaskExecutor(config.getTaskExecutor())));
        return WorkManager.getInstance(AppHost.app());
    }

    /** Gives later tests back the WorkManager they would find without this test. */
    static void dropWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    /** The state of the unique work once it has run (or the wait ran out), pumping the main looper meanwhile. */
    static WorkInfo.State run(String uniqueWork) throws Exception {
        WorkInfo.State state = null;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(AppHost.app()).getWorkInfosForUniqueWork(uniqueWork).get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
            if (state != null && state != WorkInfo.State.ENQUEUED && state != WorkInfo.State.RUNNING) {
                break;
            }
            Thread.sleep(10);
        }
        return state;
    }
}
