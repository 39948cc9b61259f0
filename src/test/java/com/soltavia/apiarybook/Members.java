package com.soltavia.apiarybook;

import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.soltavia.apiarybook.util.SubscriptionHelper;

/** What the tests of the community screens (users, teams, messages, mentors, posts, academy) share. */
final class Members {

    /**
     * A new account signed in on this phone. A paid one then fetches its subscription on the
     * subscription screen.
     */
    static String signedIn(String name, boolean paid) throws Exception {
        String email = Accounts.account(name);
        Accounts.signIn(email);
        if (paid) {
            AppHost.backend().setPaid(email, "Pro", 50, "2099-01-01T00:00:00");
            AppHost.open(SubscriptionActivity.class).click("subscription_info_Button")
                    .waitFor(() -> SubscriptionHelper.isActive(AppHost.app()));
        }
        return email;
    }

    /** The backend's id of an account, as other members' screens get it. */
    static String idOf(String email) throws Exception {
        String token = Accounts.api().loginWithPassword("password", email, Accounts.PASSWORD).execute().body().getAccessToken();
        return Accounts.api().getProfile("Bearer " + token).execute().body().getId();
    }

    /** Whether the screen in front shows the subscription tip. */
    static boolean subscriptionTip(AppHost host) {
        return ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentByTag("SubscriptionDialogFragment") != null;
    }

    /** Taps a row of a list, or a view of that row by id. */
    static AppHost tap(AppHost host, String listId, int row, String viewId) {
        ListView list = host.view(listId);
        list.setSelection(row);
        host.settle();
        android.view.View item = list.getChildAt(row - list.getFirstVisiblePosition());
        if (viewId == null) {
            list.performItemClick(item, row, row);
        } else {
            item.findViewById(host.top().getResources().getIdentifier(viewId, "id", host.top().getPackageName())).performClick();
        }
        return host.settle();
    }

    /** Types into the screen's search view, as each keystroke does. */
    static AppHost search(AppHost host, String text) {
        MenuItem item = host.<androidx.appcompat.widget.Toolbar>view("toolbar").getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        return host.settle();
    }
}
