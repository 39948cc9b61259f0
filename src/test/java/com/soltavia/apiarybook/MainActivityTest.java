package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Stores an apiary as the apiary screen does and makes it the current one. */
    static Apiary addApiary(String name) {
        ApiaryDatabase db = new ApiaryDatabase(AppHost.app());
        db.openDatabase();
        Apiary apiary = new Apiary();
        apiary.setApiary(name);
        apiary.setAddress("Hill road");
        Apiary saved = db.insertApiary(apiary);
        db.close();
        AppPreferences prefs = new AppPreferences(AppHost.app());
        prefs.setCurrentApiaryId(saved.getId());
        prefs.setProductTourShown(true);
        return saved;
    }

    @Test
    public void firstStartShowsTheTourThenTheDashboard() {
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(ProductTourActivity.class, host.top().getClass());
        for (int i = 0; i < 7; i++) {
            host.click("producttour_image_next_imageView");
        }
        assertEquals(AccountActivity.class, host.top().getClass());
        // skipping closes the app; the next start goes past the tour
        assertEquals(null, host.click("account_skip").top());
        host = AppHost.launch().wait(2000);
        assertEquals(MainActivity.class, host.top().getClass());
        assertTrue(host.screenText().contains("Add your first apiary"));
    }

    @Test
    public void drawerListsTheApiaryAndOpensEverySection() {
        addApiary("Hill field");
        AppHost host = AppHost.launch().wait(2000);
        assertEquals(MainActivity.class, host.top().getClass());
        host.nav().click("nav_header_linearLayout");
        assertTrue(host.screenText().contains("Hill field"));

        MainActivity main = (MainActivity) host.top();
        Menu menu = ((NavigationView) host.view("nav_view")).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        for (MenuItem item : items) {
            if (item.hasSubMenu()) {
                continue;
            }
            main.onNavigationItemSelected(item);
            host.settle();
            while (host.top() != main) {
                host.top().finish();
                host.settle();
            }
        }
    }
}
