/*
 * Hosts the navigation drawer and swaps the main content area between feature fragments, or
 * launches other activities, when a drawer item is chosen. onCreate wires up the drawer, restores
 * or defaults the selected entry and sends it through onNavigationItemSelected. onResume and
 * refresh rebuild the apiary submenu from the database whenever the preferences' refresh flag is
 * set, then clear that flag. The current apiary id is kept in AppPreferences, where "0" means no
 * apiary is chosen, and most drawer entries are refused with a toast in that state. Tapping the
 * drawer header switches between the apiary list and the other menu groups.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.soltavia.apiarybook.alarm.AlarmReceiver;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.SubscriptionTipDialog;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.notifications.NewsTopicManager;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.SubscriptionHelper;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener, TitleListener, RefreshListener {

	/**
	 * Holds a menu item id, not an index. onSaveInstanceState saves it and onCreate looks it up
	 * again with findItem, so it must name an item in the inflated menu.
	 */
	private int selectedNavigationPosition = 0;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private TextView apiaryNameView;
	private TextView apiaryAddressView;
	/**
	 * True while the apiary list layout is showing in the drawer. Only toggleApiaryGroups flips
	 * it, and opening the drawer calls that toggle to collapse the list again.
	 */
	private Boolean apiaryListExpanded = false;
	private ImageView navDownImageView;
	private NavigationView navigationView;
	private Menu navigationMenu;
	private AppPreferences prefs = null;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
	 * with double tap exit on, the first press always shows the toast and never exits.
	 */
	private long lastBackPressTime;

	private void onHeaderClicked(View view) {
		toggleApiaryGroups();
	}

	/**
	 * Chooses a layout from the old flag value. When collapsed, it shows the apiary submenu and
	 * nav_group0, hides groups 1 to 7 and sets the up arrow. When expanded, it does the reverse
	 * with the down arrow. The flag is inverted only after the visibility calls, so they all read
	 * the same old state.
	 */
	private void toggleApiaryGroups() {
		if (apiaryListExpanded) {
			navDownImageView.setImageResource(R.drawable.ic_down);
		} else {
			navDownImageView.setImageResource(R.drawable.ic_up);
		}

		navigationMenu.setGroupVisible(R.id.nav_all_apiaries, !apiaryListExpanded);

		navigationMenu.setGroupVisible(R.id.nav_group0, !apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group1, apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group2, apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group3, apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group4, apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group5, apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group6, apiaryListExpanded);
		navigationMenu.setGroupVisible(R.id.nav_group7, apiaryListExpanded);

		apiaryListExpanded = !apiaryListExpanded;
	}

	/**
	 * Replaces whatever fragment is in the container without adding a back stack entry, so back
	 * does not return to the previous fragment.
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment);
		transaction.commit();
	}

	/**
	 * Each database helper here opens its own connection, runs one query and closes it before
	 * returning, so no caller keeps an open handle.
	 */
	private List<Apiary> loadApiaries() {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		List<Apiary> apiaries = db.listApiaries();
		db.close();
		return apiaries;
	}

	/**
	 * Callers read fields from the result directly, so the id passed must match a stored apiary.
	 */
	private Apiary loadApiaryById(String apiaryId) {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		Apiary apiary = db.findApiary(apiaryId);
		db.close();
		return apiary;
	}

	private int countApiaries() {
		ApiaryDatabase db = new ApiaryDatabase(this);
		db.openDatabase();
		int apiariesCount = db.countApiaries();
		db.close();
		return apiariesCount;
	}

	/**
	 * An id of "0" counts as no apiary chosen. In that case it shows a toast and returns true so
	 * the caller blocks the entry.
	 */
	private boolean hasNoApiaries() {
		if (prefs.getCurrentApiaryId().equals("0")) {
			Toast.makeText(this, getString(R.string.drawer_apiaries_no), Toast.LENGTH_SHORT).show();
			return true;
		}
		return false;
	}

	/**
	 * Without an active subscription only the first apiary can be added. With 0 stored the editor
	 * always opens, but with 1 or more stored it opens only when a subscription is active;
	 * otherwise the limit dialog appears.
	 */
	private void openAddApiary() {
		int apiariesCount = countApiaries();
		if (apiariesCount >= 1 && !SubscriptionHelper.isActive(this)) {
			showSubscriptionDialog();
		} else {
			Intent intent = new Intent(this, ApiaryActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Builds a geo URI with 0,0 coordinates and the encoded address as the query, pinned to the
	 * maps app package. If no installed activity resolves the intent, nothing happens, not even
	 * the toast.
	 */
	private void openMapAddress(String address) {
		Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		if (mapIntent.resolveActivity(getPackageManager()) != null) {
			Toast.makeText(this, getString(R.string.apiary_map_address), Toast.LENGTH_SHORT).show();
			startActivity(mapIntent);
		}
	}

	/**
	 * Coordinates win over the address. Latitude and longitude must both be non-empty to open the
	 * in-app map in view mode. Failing that, a non-empty address goes to the external map, and
	 * with neither a toast reports that there is no address.
	 */
	private void openApiaryLocation() {
		// Get the current apiary details
		Apiary apiary = loadApiaryById(prefs.getCurrentApiaryId());
		String title = apiary.getApiary();
		String address = apiary.getAddress();

		String latitude = apiary.getLatitude();
		String longitude = apiary.getLongitude();

		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			Intent intent = new Intent(this, ReportMapActivity.class);
			intent.putExtra("mode", "view");
			intent.putExtra("name", title);
			intent.putExtra("lat", latitude);
			intent.putExtra("lon", longitude);
			startActivity(intent);
		} else if (!TextUtils.isEmpty(address)) {
			openMapAddress(address);
		} else {
			Toast.makeText(this, getString(R.string.apiary_no_address), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rebuilds the submenu only while the refresh flag in preferences is set, as onCreate sets it,
	 * so a plain resume does not read the database.
	 */
	private void refreshApiaryMenuIfNeeded() {
		if (prefs.getApiariesRefresh()) {
			populateApiaryMenu();
		}
	}

	/**
	 * Removes and re-adds the apiary submenu so no stale entries remain. Each apiary becomes one
	 * item whose menu id is the apiary id parsed as an integer, and the default branch of
	 * onNavigationItemSelected relies on this to map a tapped item back to its apiary. The flag is
	 * cleared only after the loop finishes. A failure, such as a non-numeric id, therefore leaves
	 * it set, so the next resume tries again.
	 */
	private void populateApiaryMenu() {
		try {
			List<Apiary> apiaries = loadApiaries();

			// No apiary selected yet, so show the placeholder texts
			if (prefs.getCurrentApiaryId().equals("0")) {
				apiaryNameView.setText(getString(R.string.drawer_apiary));
				apiaryAddressView.setText(getString(R.string.drawer_address));
			}

			Menu menu = navigationView.getMenu();
			menu.removeGroup(R.id.nav_all_apiaries);

			// The new submenu starts hidden so the drawer opens in its collapsed layout, and
			// toggleApiaryGroups is what shows it.
			SubMenu subMenu = menu.addSubMenu(R.id.nav_all_apiaries, 111, Menu.NONE, getString(R.string.drawer_apiaries_title));
			menu.setGroupVisible(R.id.nav_all_apiaries, false);

			// The running index is used as the item order, so the menu keeps the order of the
			// database list.
			int i = 0;
			for (Apiary apiary : apiaries) {
				int apiaryId = Integer.parseInt(apiary.getId());
				subMenu.add(R.id.nav_all_apiaries, apiaryId, i, apiary.getApiary()).setIcon(R.drawable.ic_apiaries_black_24dp);
				i++;

				// The header takes the name and address of the apiary whose id matches the stored
				// current id.
				if (prefs.getCurrentApiaryId().equals(apiary.getId())) {
					apiaryNameView.setText(apiary.getApiary());
					apiaryAddressView.setText(apiary.getAddress());
				}
			}

			prefs.setApiariesRefresh(false);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Passes the limit message as the "text" argument for the dialog. Any exception is only
	 * logged.
	 */
	private void showSubscriptionDialog() {
		try {
			// Create and show the dialog
			SubscriptionTipDialog newFragment = new SubscriptionTipDialog();

			// Add arguments
			Bundle args = new Bundle();
			args.putString("text", getString(R.string.subscription_limit));
			newFragment.setArguments(args);

			newFragment.show(getSupportFragmentManager(), "SubscriptionDialogFragment");
		} catch (Exception e) {
			Log.e("MainActivity", e.toString());
		}
	}

	/**
	 * Returns false when an entry that needs an apiary is refused; the drawer then stays open and
	 * the tapped item is not marked as selected. Every other case closes the drawer and returns
	 * true. Entries that start an activity or show a dialog leave fragment null and
	 * selectedNavigationPosition unchanged, so recreation restores the last fragment shown.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Fragment fragment = null;
		// Stays false for entries that need no apiary, so those entries always close the drawer.
		boolean hasNoApiaries = false;
		Intent intent;

		switch (item.getItemId()) {
			case R.id.nav_dashboard:
				selectedNavigationPosition = item.getItemId();
				fragment = new DashboardFragment();
				break;

			case R.id.nav_add_apiary:
				openAddApiary();
				break;

			case R.id.nav_manage_apiaries:
				selectedNavigationPosition = item.getItemId();
				fragment = new ApiariesFragment();
				break;

			case R.id.nav_settings:
				intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;

			case R.id.nav_help:
				intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				break;

			case R.id.nav_beehives:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new BeehivesFragment();
				}
				break;

			case R.id.nav_todolist:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new TodosFragment();
				}
				break;

			case R.id.nav_pastoral_trips:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new PastoralTripsFragment();
				}
				break;

			case R.id.nav_harvest:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new HarvestsFragment();
				}
				break;

			case R.id.nav_treatments:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new TreatmentsFragment();
				}
				break;

			case R.id.nav_varroa_mites:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new VarroaMitesFragment();
				}
				break;

			case R.id.nav_weather:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					intent = new Intent(this, WeatherActivity.class);
					startActivity(intent);
				}
				break;

			case R.id.nav_location:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					openApiaryLocation();
				}
				break;

			case R.id.nav_veterinary_checks:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new VeterinaryChecksFragment();
				}
				break;

			case R.id.nav_notes:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new NotesFragment();
				}
				break;

			case R.id.nav_files:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new FilesFragment();
				}
				break;

			case R.id.nav_financial:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new FinancialsFragment();
				}
				break;

			case R.id.nav_hives:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new HivesFragment();
				}
				break;

			case R.id.nav_queens:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new QueensFragment();
				}
				break;

			case R.id.nav_feedings:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new FeedingsFragment();
				}
				break;

			case R.id.nav_inventory:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new InventoryFragment();
				}
				break;

			case R.id.nav_hive_weights:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new WeightsFragment();
				}
				break;

			case R.id.nav_labels:
				selectedNavigationPosition = item.getItemId();
				fragment = new LabelFragment();
				break;

			case R.id.nav_timeline:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new TimelineFragment();
				}
				break;

			case R.id.nav_rediscover:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new RediscoverFragment();
				}
				break;

			case R.id.nav_assistant:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new AssistantFragment();
				}
				break;

			case R.id.nav_rearings:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new RearingsFragment();
				}
				break;

			case R.id.nav_events:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new EventsFragment();
				}
				break;

			case R.id.nav_reports:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new ReportsFragment();
				}
				break;

			case R.id.nav_forages:
				hasNoApiaries = hasNoApiaries();
				if (!hasNoApiaries) {
					selectedNavigationPosition = item.getItemId();
					fragment = new ForagesFragment();
				}
				break;

			case R.id.nav_subscription:
				intent = new Intent(this, SubscriptionPlansActivity.class);
				startActivity(intent);
				break;

			// Any id that matches no fixed entry is treated as an apiary item built by
			// populateApiaryMenu. For example, item id 7 is looked up as apiary "7", stored as the
			// current apiary and shown in the header.
			default:
				// Handle the selected apiary
				Apiary selectedApiary = loadApiaryById("" + item.getItemId());
				prefs.setCurrentApiaryId(selectedApiary.getId());
				apiaryNameView.setText(selectedApiary.getApiary());
				apiaryAddressView.setText(selectedApiary.getAddress());

				// Go to the dashboard
				selectedNavigationPosition = R.id.nav_dashboard;
				MenuItem dashboardMenuItem = navigationView.getMenu().findItem(R.id.nav_dashboard);
				dashboardMenuItem.setChecked(true);
				// Calls this method again with the dashboard item so the dashboard fragment opens
				// for the newly chosen apiary. The outer call then finds fragment null and only
				// closes the drawer.
				onNavigationItemSelected(dashboardMenuItem);
				break;
		}

		if (!hasNoApiaries) {
			// Switch to the new fragment
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			if (fragment != null) {
				showFragment(fragment);
			}
			drawer.closeDrawer(GravityCompat.START);
		}

		return !hasNoApiaries;
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			// If enabled in the preferences, double tap exits the app
			if (prefs.getBoolean("app_exit", false)) {
				// Example: after a toast at 9000 ms, a press at 10000 exits because 9000 + 2000 >
				// 10000. A press at 11500 instead shows the toast again and moves the time to
				// 11500.
				if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
					super.onBackPressed();
				} else {
					Toast.makeText(this, getString(R.string.app_exit), Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * The order matters here. The refresh flag is set so the first onResume builds the apiary
	 * submenu, and the listener and navigationMenu are assigned before the first selection is
	 * sent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Load the default shared preferences
		PreferenceManager.setDefaultValues(this, R.xml.pref_notification, false);

		// Make sure the apiary menu gets populated
		prefs = new AppPreferences(this);
		prefs.setApiariesRefresh(true);

		// Set defaults if we are first loading, otherwise maintain the currently selected item
		selectedNavigationPosition = R.id.nav_dashboard;
		// A restored position replaces the dashboard default so the same fragment reappears after
		// the activity is recreated.
		if (savedInstanceState != null) {
			selectedNavigationPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
		}

		// The alarm setup and the news topic subscription each run only until their preference
		// flag is stored. The flag is set right after the calls, so an exception in them leaves it
		// unset.
		if (!prefs.getNotificationsSet()) {
			// Set the local database notifications
			AlarmReceiver alarm = new AlarmReceiver();
			alarm.setDailyAlarm(this);
			alarm.enableBootReceiver(this);
			prefs.setNotificationsSet(true);
		}

		if (!prefs.getPushNotificationsSet()) {
			// Set the push notifications
			NewsTopicManager topicManager = new NewsTopicManager();
			topicManager.subscribeToNews();
			prefs.setPushNotificationsSet(true);
		}

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this,
				drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Collapse the apiary list to show basic menu items
				if (apiaryListExpanded) {
					toggleApiaryGroups();
				}
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		// Matches the toolbar's drawer icon to the drawer's current open state.
		drawerToggle.syncState();

		// Display the selection
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		navigationMenu = navigationView.getMenu();
		MenuItem menuItem = navigationView.getMenu().findItem(selectedNavigationPosition);
		menuItem.setChecked(true);
		// Sends the initial item through the normal selection path so the starting fragment is
		// shown with the same checks as a tap.
		onNavigationItemSelected(menuItem);

		// Hook up the selected apiary details
		View headerView = navigationView.getHeaderView(0);
		// These header views are assigned after the first selection. populateApiaryMenu, which
		// writes to them, first runs from onResume, which comes after onCreate.
		apiaryNameView = headerView.findViewById(R.id.nav_apiary);
		apiaryAddressView = headerView.findViewById(R.id.nav_address);
		navDownImageView = headerView.findViewById(R.id.nav_down_imageView);
		LinearLayout headerLayout = headerView.findViewById(R.id.nav_header_linearLayout);
		headerLayout.setOnClickListener(this::onHeaderClicked);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the submenu on return to this screen if the flag has been set since the last
		// build.
		refreshApiaryMenuIfNeeded();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the currently selected navigation drawer position so that we can
		// recreate the drawer state when the activity is re-created
		outState.putInt("selected_navigation_drawer_position", selectedNavigationPosition);
	}

	/**
	 * Lets any caller holding this activity as a RefreshListener trigger the same conditional
	 * rebuild as onResume.
	 */
	@Override
	public void refresh() {
		refreshApiaryMenuIfNeeded();
	}

	@Override
	public void setTitle(String title) {
		// Needs the support action bar that onCreate installs from the toolbar.
		getSupportActionBar().setTitle(title);
	}
}
