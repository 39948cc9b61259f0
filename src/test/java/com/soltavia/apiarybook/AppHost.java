package com.soltavia.apiarybook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Android's part for the app under Robolectric: starts activities from the intents the app
 * sends (the launcher's first), keeps the back stack, runs the main looper, delivers taps, typing
 * and menu choices, and reads the screen back. Tests and the start command drive the app through it.
 */
public class AppHost {

    static {
        // as on a phone; Retrofit then delivers its callbacks on the main looper
        System.setProperty("java.vm.name", "Dalvik");
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Intent> sent = new ArrayList<>();
    /** The request code of the screens started for a result, which goes to the screen below when they close. */
    private final java.util.Map<Activity, Integer> requests = new java.util.HashMap<>();
    private int asking = -1;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The backend stand-in, for the screens that go online. */
    public static BackendServer backend() {
        try {
            return BackendServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application installedFor;

    /** Creates the manifest's content providers, as Android does before the app runs. */
    @SuppressWarnings("unchecked")
    public static void installProviders() {
        if (installedFor == app()) {
            return;
        }
        installedFor = app();
        try {
            // FileProvider keeps the roots it read in the first test's data dir; each test has its own
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create();
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public static AppHost launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app(), found.get(0).activityInfo.name);
        return new AppHost().start(main);
    }

    /** Starts one screen with the intent its callers build. */
    public static AppHost open(Class<? extends Activity> screen, String... extras) {
        Intent intent = new Intent(app(), screen);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return new AppHost().start(intent);
    }

    public AppHost start(Intent intent) {
        installProviders();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        }
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(controller);
        if (asking >= 0) {
            requests.put(controller.get(), asking);
            asking = -1;
        }
        controller.setup();
        return settle();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, then follows the activities started and finished. */
    public AppHost settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            // what was started since the last look, oldest first (Robolectric hands out the newest
            // first), so that a task stack (startActivities) ends with its last screen in front
            List<Intent> started = new ArrayList<>();
            List<org.robolectric.shadows.ShadowActivity.IntentForResult> asks = new ArrayList<>();
            for (Intent newest; (newest = shadowOf(app()).getNextStartedActivity()) != null; ) {
                started.add(0, newest);
                asks.add(0, shadowOf(app()).getNextStartedActivityForResult());
            }
            for (int i = 0; i < started.size(); i++) {
                Intent next = started.get(i);
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                    dropFinished();
                    asking = asks.get(i) == null ? -1 : asks.get(i).requestCode;
                    start(next);
                } else {
                    sent.add(next);
                }
            }
            if (started.isEmpty() && !dropFinished()) {
                return this;
            }
        }
    }

    private boolean dropFinished() {
        boolean dropped = false;
        List<ActivityController<? extends Activity>> all = new ArrayList<>(stack);
        for (int i = 0; i < all.size(); i++) {
            ActivityController<? extends Activity> c = all.get(i);
            if (c.get().isFinishing()) {
                Integer code = requests.remove(c.get());
                if (code != null && i + 1 < all.size()) {
                    shadowOf(all.get(i + 1).get()).callOnActivityResult(code, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                }
                stack.remove(c);
                c.pause().stop().destroy();
                dropped = true;
            }
        }
        if (dropped && !stack.isEmpty() && !stack.peek().get().isFinishing()) {
            stack.peek().resume();
        }
        return dropped;
    }

    /** Lets time pass on the main looper, as for the splash screen's delay. */
    public AppHost wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return settle();
    }

    /** Waits (real time) for answers of the backend that arrive on the main looper. */
    public AppHost waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        return this;
    }

    /** The intents the app sent to other apps (browser, mail, maps, share chooser), oldest first. */
    public List<Intent> sent() {
        return sent;
    }

    /** Installs another app whose activity handles the action for URIs of the scheme (a browser, mail or maps app). */
    public static void installApp(String packageName, String action, String scheme) throws PackageManager.NameNotFoundException {
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The screen in front, or null once the app's last screen has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        T view = (T) top().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    public AppHost click(String idName) {
        view(idName).performClick();
        return settle();
    }

    public AppHost type(String idName, String text) {
        this.<EditText>view(idName).setText(text);
        return settle();
    }

    /** Chooses an item of the screen's options menu (or the toolbar's). */
    public AppHost menu(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        Activity activity = top();
        android.view.MenuItem item = null;
        Toolbar toolbar = activity.findViewById(top().getResources().getIdentifier("toolbar", "id", top().getPackageName()));
        if (toolbar != null) {
            item = toolbar.getMenu().findItem(id);
        }
        if (item == null) {
            item = shadowOf(activity).getOptionsMenu() == null ? null : shadowOf(activity).getOptionsMenu().findItem(id);
        }
        if (item == null) {
            throw new AssertionError("no menu item " + idName + " on " + activity.getClass().getSimpleName());
        }
        // as the window does: the activity first, then its fragments
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        return settle();
    }

    /** Taps the toolbar's navigation button (the drawer's or the up arrow). */
    public AppHost nav() {
        Toolbar toolbar = view("toolbar");
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return settle();
    }

    public AppHost back() {
        top().onBackPressed();
        return settle();
    }

    public String title() {
        CharSequence title = top() instanceof AppCompatActivity && ((AppCompatActivity) top()).getSupportActionBar() != null
                ? ((AppCompatActivity) top()).getSupportActionBar().getTitle() : top().getTitle();
        return String.valueOf(title);
    }

    /** Every text shown on the screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public String screenText() {
        return String.join("\n", texts());
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Draws the screen into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
