/*
 * Builds the home screen: a scrolling set of cards for the selected apiary's to-dos, notes,
 * treatments and veterinary checks, plus quick links, info panels, tabs and an ad banner.
 * onCreateView finds every view and wires its click handler, then onResume calls refreshCards,
 * which sets card visibility from settings, re-reads the selected apiary id, fills the header and
 * cards from ApiaryDatabase, and loads the banner. The apiary id lives in both AppPreferences and
 * the apiaryId field, and most actions first pass checkApiarySelected, which reads the stored id.
 * The host activity must implement TitleListener and RefreshListener; it is told to refresh
 * whenever the selection changes here.
 */
package com.soltavia.apiarybook;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.NetworkUtils;
import com.soltavia.apiarybook.model2.Apiary;
import com.soltavia.apiarybook.model2.ForageSiteExtra;
import com.soltavia.apiarybook.model2.TreatmentRecordExtra;
import com.soltavia.apiarybook.model2.InspectionRecord;
import com.soltavia.apiarybook.model2.ExtendedNote;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.dialog.ShareSheet;
import com.soltavia.apiarybook.dialog.NewsletterDialogFragment;
import com.soltavia.apiarybook.ads.AdsApi;
import com.soltavia.apiarybook.ads.model.AdItem;
import com.soltavia.apiarybook.api.ApiService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Dashboard
 */
public class DashboardFragment extends Fragment {

	// Log Tag
	private final String TAG = "DashboardFragment";

    // Callback to the parent activity to set the section title
	private TitleListener fragmentListener;

    // Callback to the parent activity after the selected apiary changes
    private RefreshListener resumeListener;

	// Firebase Analytics
	private FirebaseAnalytics analytics;

	// Apiary ID
	private String apiaryId;

	// UI elements
	private Button apiaryAddButton, todoAddButton, notesAddButton, treatmentsAddButton, veterinaryChecksAddButton;
	/**
	 * Views found in onCreateView and used by refreshCards and the update methods; these stay null
	 * until onCreateView has run.
	 */
	private TextView welcomeTextView, apiaryTextView, todoTextView, notesTextView, treatmentsTextView, veterinaryChecksTextView, calendarTextView, weatherTextView, hiveTextView, locationTextView, noteTextView, barcodeTextView, infoTextView, whatsNewTextView, subscriptionTextView;
	private ImageButton todoImageButton, treatmentsImageButton, veterinaryChecksImageButton, voiceImageButton, apiariesImageButton, infoImageButton;
    private Button subscribeButton, whatsNewButton, backupButton, subscriptionButton;
    private ScrollView scrollView;
	private TabLayout tabLayout;
    private LinearLayout speechLayout, adoptLayout, todoLayout, notesLayout, treatmentsLayout, veterinaryChecksLayout, hivesGraphLayout, beehivesGraphLayout, statsLayout, reportsLayout, helpLayout, infoLayout;
	private LinearLayout calendarLayout, whatsNewLayout, newsletterLayout, backupLayout, subscriptionLayout, checkinLayout, doingLayout, newYearLayout, welcomeBackLayout;

	// Ads
	private String adUrl = "https://www.facebook.com/SampleHivePage";
	/**
	 * Sent with the click record in clickAd; loadAds replaces it with the served ad's id, and
	 * refreshCards resets it to "0" when there is no network.
	 */
	private String adId = "0";
	/**
	 * Target of loadBanner; its image is either the ad logo or the placeholder drawable.
	 */
	private ImageView adsImageView;
	/**
	 * The whole banner row is the tap target for clickAd, not just the image.
	 */
	private LinearLayout adsLayout;

	// Properties
	private AppPreferences settings = null;

    /**
     * setHasOptionsMenu(true) makes the framework call onCreateOptionsMenu and
     * onOptionsItemSelected for this fragment.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {

		// Listen for menu items
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

		// Get the Firebase Analytics instance
		analytics = FirebaseAnalytics.getInstance(requireContext());

		scrollView = view.findViewById(R.id.dashboard_ScrollView);

		// Header elements
		welcomeTextView = view.findViewById(R.id.dashboard_welcome_TextView);
		apiaryTextView = view.findViewById(R.id.dashboard_apiary_TextView);
		// Tapping the header opens the same apiary picker as apiariesImageButton.
		apiaryTextView.setOnClickListener(this::onApiaryHeaderClick);

		// To-do
		todoLayout = view.findViewById(R.id.dashboard_todolist_LinearLayout);
		todoTextView = view.findViewById(R.id.dashboard_todolist_TextView);
		todoAddButton = view.findViewById(R.id.dashboard_todolist_add_button);
		// The four add buttons open their editor only after checkApiarySelected passes; otherwise
		// a toast is shown and nothing opens.
		todoAddButton.setOnClickListener(this::onTodoAddClick);

		// Notes
		notesLayout = view.findViewById(R.id.dashboard_notes_LinearLayout);
		notesTextView = view.findViewById(R.id.dashboard_notes_TextView);
		notesAddButton = view.findViewById(R.id.dashboard_notes_add_button);
		notesAddButton.setOnClickListener(this::onNoteAddClick);

		// Treatments
		treatmentsLayout = view.findViewById(R.id.dashboard_treatments_LinearLayout);
		treatmentsTextView = view.findViewById(R.id.dashboard_treatments_TextView);
		treatmentsAddButton = view.findViewById(R.id.dashboard_treatments_add_button);
		treatmentsAddButton.setOnClickListener(this::onTreatmentsClick);

		// Veterinary checks
		veterinaryChecksLayout = view.findViewById(R.id.dashboard_veterinary_checks_LinearLayout);
		veterinaryChecksTextView = view.findViewById(R.id.dashboard_veterinary_checks_TextView);
		veterinaryChecksAddButton = view.findViewById(R.id.dashboard_veterinary_checks_add_button);
		veterinaryChecksAddButton.setOnClickListener(this::onVeterinaryAddClick);

		// Quick navigation
		weatherTextView = view.findViewById(R.id.dashboard_weather_TextView);
		// The five quick links all route through onQuickLinkClick, which picks the target screen
		// from the tapped view's id, so a new link needs a case there too.
		weatherTextView.setOnClickListener(this::onWeatherClick);
		hiveTextView = view.findViewById(R.id.dashboard_hive_TextView);
		hiveTextView.setOnClickListener(this::onHiveClick);
		barcodeTextView = view.findViewById(R.id.dashboard_barcode_TextView);
		barcodeTextView.setOnClickListener(this::onBarcodeClick);
		noteTextView = view.findViewById(R.id.dashboard_note_TextView);
		noteTextView.setOnClickListener(this::onNoteClick);
		locationTextView = view.findViewById(R.id.dashboard_location_TextView);
		locationTextView.setOnClickListener(this::onLocationClick);

		// Calendar
		calendarLayout = view.findViewById(R.id.dashboard_calendar_LinearLayout);
		// The calendar card and its text view both open CalendarActivity behind the same apiary
		// check.
		calendarLayout.setOnClickListener(this::onCalendarClick);
		calendarTextView = view.findViewById(R.id.dashboard_calendar_TextView);
		calendarTextView.setOnClickListener(this::onCalendarTextClick);

		// Help
		helpLayout = view.findViewById(R.id.dashboard_help_LinearLayout);
		helpLayout.setOnClickListener(this::onHelpClick);

		// Date of the day
		TextView dateTextView = view.findViewById(R.id.dashboard_date_TextView);

		// Shown by updateHeader only when no apiary is selected; it opens ApiaryActivity without
		// the apiary check.
		apiaryAddButton = view.findViewById(R.id.dashboard_apiary_add_button);
		apiaryAddButton.setOnClickListener(this::onApiaryAddClick);

		// The three "more" buttons share showMoreMenu; the button itself is passed on so
		// onMoreMenuItemClick can tell which card it came from.
		todoImageButton = view.findViewById(R.id.dashboard_todo_ImageButton);
		todoImageButton.setOnClickListener(this::onTodoMoreClick);
		treatmentsImageButton = view.findViewById(R.id.dashboard_treatments_ImageButton);
		treatmentsImageButton.setOnClickListener(this::onTreatmentsMoreClick);
		veterinaryChecksImageButton = view.findViewById(R.id.dashboard_veterinary_checks_ImageButton);
		veterinaryChecksImageButton.setOnClickListener(this::onVeterinaryMoreClick);
		voiceImageButton = view.findViewById(R.id.dashboard_voice_ImageButton);
		// The same handler is also attached to speechLayout below.
		voiceImageButton.setOnClickListener(this::onVoiceClick);

		// The graph and stats cards are gated by checkApiarySelected, while reports are not.
		hivesGraphLayout = view.findViewById(R.id.dashboard_hives_graph_LinearLayout);
		hivesGraphLayout.setOnClickListener(this::onHivesGraphClick);
		beehivesGraphLayout = view.findViewById(R.id.dashboard_beehives_graph_LinearLayout);
		beehivesGraphLayout.setOnClickListener(this::onBeehivesGraphClick);
		statsLayout = view.findViewById(R.id.dashboard_stats_LinearLayout);
		statsLayout.setOnClickListener(this::onStatsClick);
		reportsLayout = view.findViewById(R.id.dashboard_reports_LinearLayout);
		reportsLayout.setOnClickListener(this::onReportsClick);

		// Info panel elements
		infoLayout = view.findViewById(R.id.dashboard_info_LinearLayout);
		infoImageButton = view.findViewById(R.id.dashboard_info_ImageButton);
		// The close button hides the info card for this view only; no setting is written.
		infoImageButton.setOnClickListener(this::onInfoClick);
		Button rateButton = view.findViewById(R.id.dashboard_rate_Button);
		rateButton.setOnClickListener(this::onRateClick);
		Button reviewButton = view.findViewById(R.id.dashboard_review_Button);
		reviewButton.setOnClickListener(this::onReviewClick);
		infoTextView = view.findViewById(R.id.dashboard_info_TextView);
		infoTextView.setText(getText(R.string.dashboard_info));

        // Newsletter
        newsletterLayout = view.findViewById(R.id.dashboard_newsletter_LinearLayout);
        subscribeButton = view.findViewById(R.id.dashboard_subscribe_button);
        subscribeButton.setOnClickListener(this::onNewsletterClick);

        // What's new
        whatsNewLayout = view.findViewById(R.id.dashboard_whatsnew_LinearLayout);
        whatsNewTextView = view.findViewById(R.id.dashboard_whatsnew_TextView);
        // The text comes from a fixed string resource, so a new release text needs both a new
        // resource and this line changed.
        whatsNewTextView.setText(getText(R.string.dashboard_whatsnew_6_6));
        whatsNewButton = view.findViewById(R.id.dashboard_whatsnew_button);
        whatsNewButton.setOnClickListener(this::onWhatsNewClick);

		// Backup notification
		backupLayout = view.findViewById(R.id.dashboard_backup_LinearLayout);
		backupButton = view.findViewById(R.id.dashboard_backup_button);
		backupButton.setOnClickListener(this::onBackupClick);

		subscriptionLayout = view.findViewById(R.id.dashboard_subscription_LinearLayout);
		subscriptionTextView = view.findViewById(R.id.dashboard_subscription_TextView);
		// Joins two resource strings with ", " into one message.
		String subscriptionMessage = getString(R.string.cloud_sync_info) + ", " + getString(R.string.community_info);
		subscriptionTextView.setText(subscriptionMessage);
		subscriptionButton = view.findViewById(R.id.dashboard_subscription_button);
		subscriptionButton.setOnClickListener(this::onSubscriptionClick);

		// To check in at an apiary.
		checkinLayout = view.findViewById(R.id.dashboard_checkin_LinearLayout);
		checkinLayout.setOnClickListener(this::onCheckinClick);

		// What you've been doing.
		doingLayout = view.findViewById(R.id.dashboard_doing_LinearLayout);
		doingLayout.setOnClickListener(this::onDoingClick);

		// New Year
		newYearLayout = view.findViewById(R.id.dashboard_newyear_LinearLayout);

		// WEEK_OF_YEAR follows the default locale's rules for where week 1 begins.
		int weekOfYear = getWeekOfYear();

        // Only week 1 shows the card; nothing here hides it, so any other week keeps the
        // visibility set in the layout.
        if (weekOfYear == 1) {
			newYearLayout.setVisibility(View.VISIBLE);
		}

		// Welcome back
		welcomeBackLayout = view.findViewById(R.id.dashboard_welcomeback_LinearLayout);
		speechLayout = view.findViewById(R.id.dashboard_speech_LinearLayout);
		// Shares onVoiceClick with voiceImageButton, so both taps log the same "dashboard_voice"
		// event.
		speechLayout.setOnClickListener(this::onVoiceClick);

		// Adopt
		adoptLayout = view.findViewById(R.id.dashboard_adopt_LinearLayout);
		adoptLayout.setOnClickListener(this::onAdoptClick);

		// Tabs
		tabLayout = view.findViewById(R.id.dashboard_TabLayout);
		// Tab 0 stands for the dashboard itself; tabs 1 to 4 open other screens, and refreshCards
		// selects tab 0 again on each resume.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected (TabLayout.Tab tab) {
				// Only tab 0 reacts to a reselect; reselecting tabs 1 to 4 does nothing.
				if (tab.getPosition() == 0) {
					// Scroll to the top
					scrollView.fullScroll(View.FOCUS_UP);
				}
			}
			@Override
			public void onTabUnselected (TabLayout.Tab tab) {

			}
			@Override
			public void onTabSelected (TabLayout.Tab tab) {

				// Remove the notification
				tab.removeBadge();

				int tabSelected = tab.getPosition();

				// Position 0 has no case, so selecting the dashboard tab only removes its badge.
				// Each other case logs a "button_click" event and then opens its screen, e.g.
				// position 2 logs "dashboard_academy" and opens AcademyActivity.
				switch (tabSelected) {
					case 1:
						// Community
						Bundle communityBundle = new Bundle();
						communityBundle.putString("button_name", "dashboard_community");
						logEvent("button_click", communityBundle);
						openScreen(CommunityActivity.class);
						break;
					case 2:
						// Academy
						Bundle academyBundle = new Bundle();
						academyBundle.putString("button_name", "dashboard_academy");
						logEvent("button_click", academyBundle);
						openScreen(AcademyActivity.class);
						break;
					case 3:
						// Cloud
						Bundle cloudBundle = new Bundle();
						cloudBundle.putString("button_name", "dashboard_cloud_sync");
						logEvent("button_click", cloudBundle);
						openScreen(CloudSyncActivity.class);
						break;
					case 4:
						// Cloud Notifications
						Bundle cloudNotificationsBundle = new Bundle();
						cloudNotificationsBundle.putString("button_name", "dashboard_cloud_notifications");
						logEvent("button_click", cloudNotificationsBundle);
						openScreen(CloudNotificationsActivity.class);
						break;
				}

			}
		});

		// Advertisements
		adsImageView = view.findViewById(R.id.dashboard_ads_ImageView);
		adsLayout = view.findViewById(R.id.dashboard_ads_LinearLayout);
		// Whatever adId and adUrl hold when tapped are used, whether they came from loadAds or
		// from the offline reset.
		adsLayout.setOnClickListener(this::onAdsClick);

		// Manage the apiaries
		apiariesImageButton = view.findViewById(R.id.dashboard_apiaries_ImageButton);
		// Shown only when an apiary is selected; updateHeader swaps it with apiaryAddButton.
		apiariesImageButton.setOnClickListener(this::onApiariesClick);

        // Settings
		settings = new AppPreferences(getActivity());

		// Get the default apiary
		apiaryId = settings.getCurrentApiaryId();

		// Check if this is an app upgrade
		if (settings.getPackageUpgraded()) {

			// Reset display info
			settings.setPackageUpgraded(false);

			// After an upgrade the info, what's new, newsletter, backup and subscription panels
			// are shown once; the flag is cleared first, so the next onCreateView shows the layout
			// defaults again.
			infoLayout.setVisibility(View.VISIBLE);
			whatsNewLayout.setVisibility(View.VISIBLE);
			newsletterLayout.setVisibility(View.VISIBLE);
            backupLayout.setVisibility(View.VISIBLE);

			subscriptionLayout.setVisibility(View.VISIBLE);
			// Position 4 is the tab that opens CloudNotificationsActivity in the listener above.
			// getTabAt(4) can return null, hence the guard.
			TabLayout.Tab subscriptionTab = tabLayout.getTabAt(4);
			if (subscriptionTab != null) {
				// getOrCreateBadge adds a badge if none exists; onTabSelected removes it when the
				// tab is chosen.
				subscriptionTab.getOrCreateBadge().setVisible(true);
			}

        }

		// A one-shot flag like the upgrade flag: it is cleared as soon as it is read, so the
		// welcome-back card appears only in this view.
		if (settings.getAppNotUsed()) {

			// Reset welcome back info
			settings.setAppNotUsed(false);

			welcomeBackLayout.setVisibility(View.VISIBLE);

		}

		// The header and cards are still empty here; refreshCards in onResume fills them.
		return view;

    }

	/**
	 * Only calls super; there are no resources of its own to release.
	 */
	@Override
	public void onDestroy () {
		super.onDestroy();
	}

    @Override
    public void onResume () {
        // The title and all cards are refreshed on every resume, so changes made on other screens
        // show up on return.
        super.onResume();

		// Set the title in the parent activity
		if (fragmentListener != null)
			fragmentListener.setTitle(getString(R.string.title_section_dashboard));

        // Refresh the card data
        refreshCards();

    }

	/**
	 * Only calls super; the pending ad call is not cancelled here.
	 */
	@Override
	public void onPause () {
		super.onPause();
	}

	@Override
	public void onAttach (Context context) {

		// super.onAttach runs first, before the host type is checked.
		super.onAttach(context);

		// Verifies the parent activity implements the title callback interface
		if (context instanceof TitleListener) {
			// Both callbacks are required. A host that lacks either one throws here, so the
			// listeners are non-null from attach until onDetach sets them back to null.
			fragmentListener = (TitleListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}

		// Verifies the parent activity implements the fragment resume callback interface
		if (context instanceof RefreshListener) {
			resumeListener = (RefreshListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentResumeListener");
		}

	}

	@Override
    public void onDetach () {
		super.onDetach();
		// Both listeners are cleared so the fragment keeps no reference to a detached host;
		// updateHeader and the picker check them for null before use.
		fragmentListener = null;
        resumeListener = null;
    }

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		// Inflates the items that onOptionsItemSelected handles.
		inflater.inflate(R.menu.dashboard, menu);
	}

	/**
	 * Handles the items of the dashboard menu.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		// share, settings and tip return true; any other id goes to super.
		int id = item.getItemId();

		switch (id) {
			case R.id.action_share:
				// Share the app
				Bundle shareBundle = new Bundle();
				shareBundle.putString("button_name", "dashboard_share_top");
				logEvent("button_click", shareBundle);
				shareApp();
				return true;
            case R.id.action_settings:
                openScreen(SettingsActivity.class);
                return true;
            case R.id.action_tip:
				showTipDialog();
				return true;
		}

		return super.onOptionsItemSelected(item);

	}

	// To-Do
	private void onTodoAddClick (View v) {
		// A failed check leaves the user on the dashboard with the no-apiary toast.
		if (checkApiarySelected()) {
			openScreen(ToDoActivity.class);
		}
	}

	// Note
	private void onNoteAddClick (View v) {
		if (checkApiarySelected()) {
			openScreen(NoteActivity.class);
		}
	}

	// Treatments
	private void onTreatmentsClick (View v) {
		if (checkApiarySelected()) {
			openScreen(TreatmentActivity.class);
		}
	}

	// Veterinary check
	private void onVeterinaryAddClick (View v) {
		if (checkApiarySelected()) {
			openScreen(VeterinaryCheckActivity.class);
		}
	}

	// Apiary add
    private void onApiaryAddClick (View v) {
        // Not gated, so an apiary can be created when none exists yet.
        openScreen(ApiaryActivity.class);
    }

	// Weather
	private void onWeatherClick (View v) {
		// The weather, hive, barcode, note and location handlers only forward the view so
		// onQuickLinkClick can switch on its id.
		onQuickLinkClick(v);
	}

	// Single hive
	private void onHiveClick (View v) {
		onQuickLinkClick(v);
	}

	// Beehives graph
	private void onBeehivesGraphClick (View v) {
		if (checkApiarySelected()) {
			openScreen(BeehivesGraphActivity.class);
		}
	}

	// Hives graph
	private void onHivesGraphClick (View v) {
		if (checkApiarySelected()) {
			openScreen(HivesGraphActivity.class);
		}
	}

	// Statistics
	private void onStatsClick (View v) {
		if (checkApiarySelected()) {
			openScreen(StatsActivity.class);
		}
	}

	// Voice
	private void onVoiceClick (View v) {
		// Voice commands
		Bundle voiceBundle = new Bundle();
		// The event is logged before the apiary check, so a tap is counted even when no screen
		// opens.
		voiceBundle.putString("button_name", "dashboard_voice");
		logEvent("button_click", voiceBundle);
		if (checkApiarySelected()) {
			openScreen(VoiceActivity.class);
		}
	}

	// Barcode scanner
	private void onBarcodeClick (View v) {
		onQuickLinkClick(v);
	}

	// Note
	private void onNoteClick (View v) {
		onQuickLinkClick(v);
	}

	// Location on the map
	private void onLocationClick (View v) {
		onQuickLinkClick(v);
	}

	// Calendar of events
	private void onCalendarClick (View v) {
		if (checkApiarySelected()) {
			openScreen(CalendarActivity.class);
		}
	}

	// Calendar of events
	private void onCalendarTextClick (View v) {
		if (checkApiarySelected()) {
			openScreen(CalendarActivity.class);
		}
	}

	// Hide info
	private void onInfoClick (View v) {
		// GONE removes the card from the layout, so the cards below move up.
		infoLayout.setVisibility(View.GONE);
	}

	// Help for functionality
	private void onHelpClick (View v) {
		openScreen(HelpActivity.class);
	}

	// Manage apiaries
	private void onApiariesClick (View v) {
		// The dialog lists every apiary from the database, selected or not.
		showApiaryPicker();
	}

	// Quick navigation
	private void onQuickLinkClick (View v) {

		// Check if an apiary is created and selected
		if (checkApiarySelected()) {

			// gotoClass stays null for the location link, which opens its map itself, and for any
			// id without a case, so openScreen is skipped for both.
			Class gotoClass = null;

			switch (v.getId()) {

				case R.id.dashboard_weather_TextView:
					gotoClass = WeatherActivity.class;
					break;
                case R.id.dashboard_hive_TextView:
                    gotoClass = HiveActivity.class;
                    break;
				case R.id.dashboard_barcode_TextView:
					gotoClass = BarcodeActivity.class;
					break;
				case R.id.dashboard_note_TextView:
					gotoClass = NoteActivity.class;
					break;
                case R.id.dashboard_location_TextView:
					// openApiaryLocation reads the apiary through the apiaryId field, which
					// refreshCards sets on each resume.
					openApiaryLocation();
					break;
            }

			if (gotoClass != null) {
				openScreen(gotoClass);
			}

		}

	}

	// Advertisement
	private void onAdsClick (View v) {
		// Analytics, the click record and the browser launch all happen in clickAd.
		clickAd();
	}

	// To-do list More
	private void onTodoMoreClick (View v) {
		// The view is passed so the popup anchors to the tapped button.
		showMoreMenu(v);
	}

	// Treatments More
	private void onTreatmentsMoreClick (View v) {
		showMoreMenu(v);
	}

	// Veterinary More
	private void onVeterinaryMoreClick (View v) {
		showMoreMenu(v);
	}

	// Reports
	private void onReportsClick (View v) {
		// Reports open without the apiary check, unlike the graph and stats cards.
		openScreen(ReportsActivity.class);
	}

	// Manage newsletter subscription
	private void onNewsletterClick (View v) {

		Bundle newsletterBundle = new Bundle();
		newsletterBundle.putString("button_name", "dashboard_show_newsletter");
		logEvent("button_click", newsletterBundle);

		// The event is logged before the dialog opens, so a failed open in showNewsletterDialog is
		// still counted.
		showNewsletterDialog();

	}

	// What's New
	private void onWhatsNewClick (View v) {

		Bundle whatsNewBundle = new Bundle();
		whatsNewBundle.putString("button_name", "dashboard_whats_new");
		logEvent("button_click", whatsNewBundle);

		// The what's new button opens the dashboard settings screen.
		openScreen(SettingsDashboardActivity.class);

	}

	// Cloud backup
	private void onBackupClick (View v) {

		Bundle backupBundle = new Bundle();
		backupBundle.putString("button_name", "dashboard_backup");
		logEvent("button_click", backupBundle);

		// Cloud backup opens without the apiary check.
		openScreen(CloudBackupActivity.class);

	}

	// Subscription plans and cloud sync
	private void onSubscriptionClick (View v) {

		Bundle subscriptionBundle = new Bundle();
		subscriptionBundle.putString("button_name", "dashboard_subscription");
		logEvent("button_click", subscriptionBundle);

		// Subscription plans open without the apiary check.
		openScreen(SubscriptionPlansActivity.class);

	}

	// Check in
	private void onCheckinClick (View v) {

		Bundle checkinBundle = new Bundle();
		checkinBundle.putString("button_name", "dashboard_checkin");
		logEvent("button_click", checkinBundle);

		if (checkApiarySelected()) {
			// As with voice, the check-in tap is logged before the apiary check.
			shareCheckin();
		}

	}

	// Doing
	private void onDoingClick (View v) {
		openScreen(DoingActivity.class);
	}

	// Adopt
	private void onAdoptClick (View v) {
		openScreen(AdoptActivity.class);
	}

	// Tip OK button
	private void onTipOkClick (DialogInterface dialog, int id) {
		// Stores that the tip was acknowledged; showTipDialog does not read this flag and is shown
		// each time the menu item is chosen.
		settings.setDashboardTip(true);
		dialog.dismiss();
	}

	// Tap for rate
	private void onRateClick (View view) {

		Bundle rateBundle = new Bundle();
		rateBundle.putString("button_name", "dashboard_rate");
		logEvent("button_click", rateBundle);

		// The tap is logged before the store link opens, so it is counted even when no app can
		// open that link.
		openMarketPage();

	}

	// Tap to pick an apiary
	private void onApiaryHeaderClick (View view) {
		// Same picker as the apiaries button; a pick there refreshes the cards and tells the host.
		showApiaryPicker();
	}

	// Tap for review
	private void onReviewClick (View view) {

		Bundle reviewBundle = new Bundle();
		reviewBundle.putString("button_name", "dashboard_review");
		logEvent("button_click", reviewBundle);

		// The subject of the email is the feedback section title string.
		sendFeedbackEmail(getString(R.string.title_section_feedback));

	}

	// Check if an apiary is created and selected, warn the user if not
	private boolean checkApiarySelected () {

		// "0" is what updateHeader stores when no apiary exists, so this reads the stored setting
		// rather than the apiaryId field. Each failing call shows its own toast, so a caller that
		// checks twice shows two toasts.
		boolean noApiary = settings.getCurrentApiaryId().equals("0");
		boolean selected = false;

		if (noApiary) {
			Toast.makeText(getActivity(), getString(R.string.drawer_apiaries_no), Toast.LENGTH_SHORT).show();
		} else {
			selected = true;
		}

		return selected;

	}

	/**
	 * This reads settings and the views found in onCreateView, so it must only run after that
	 * method. It is called from onResume and after a pick in the apiary dialog.
	 */
	private void refreshCards () {

		// Card visibility
		if (settings.getBoolean("dashboard_todos", true)) {
			// Each card's setting defaults to true, so a fresh install shows every card; the same
			// keys decide below whether the card's query runs.
			todoLayout.setVisibility(View.VISIBLE);
		} else {
			todoLayout.setVisibility(View.GONE);
		}
		if (settings.getBoolean("dashboard_notes", true)) {
			notesLayout.setVisibility(View.VISIBLE);
		} else {
			notesLayout.setVisibility(View.GONE);
		}
		if (settings.getBoolean("dashboard_treatments", true)) {
			treatmentsLayout.setVisibility(View.VISIBLE);
		} else {
			treatmentsLayout.setVisibility(View.GONE);
		}
		if (settings.getBoolean("dashboard_veterinary_checks", true)) {
			veterinaryChecksLayout.setVisibility(View.VISIBLE);
		} else {
			veterinaryChecksLayout.setVisibility(View.GONE);
		}
		if (settings.getBoolean("dashboard_checkin", true)) {
			checkinLayout.setVisibility(View.VISIBLE);
		} else {
			checkinLayout.setVisibility(View.GONE);
		}
		if (settings.getBoolean("dashboard_doing", true)) {
			doingLayout.setVisibility(View.VISIBLE);
		} else {
			doingLayout.setVisibility(View.GONE);
		}
		if (settings.getBoolean("dashboard_help", true)) {
			helpLayout.setVisibility(View.VISIBLE);
		} else {
			helpLayout.setVisibility(View.GONE);
		}

		// Get the default apiary
		apiaryId = settings.getCurrentApiaryId();

		// Refresh the header
		updateHeader();

		// Refresh the to-do list
		updateTodos();

		// Refresh the treatments
        if (settings.getBoolean("dashboard_treatments", true)) {
            // A hidden card skips its database query; to-dos and the header are always loaded.
            updateTreatments();
        }

		// Refresh the veterinary checks
        if (settings.getBoolean("dashboard_veterinary_checks", true)) {
            updateVeterinaryChecks();
        }

		// Refresh the notes
        if (settings.getBoolean("dashboard_notes", true)) {
            updateNotes();
        }

		// Online, loadAds updates the banner later from its async callback; offline, the ad id and
		// link are reset and the placeholder banner is shown at once.
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			// Refresh the advertisement
			loadAds();
		} else {
			adId = "0";
			adUrl = "https://www.facebook.com/SampleHivePage";
			// A null model makes loadBanner show its placeholder drawable.
			loadBanner(null);
		}

		// Back on the dashboard tab, so a tap on another tab opens its screen again
		TabLayout.Tab tab = tabLayout.getTabAt(0);
		// Selecting tab 0 here means the next tap on a tab that was open before fires
		// onTabSelected again instead of onTabReselected.
		if (tab != null) {
			tab.select();
		}

	}

	// Update the header
	private void updateHeader () {

		// If the stored id no longer finds an apiary, the first row from loadApiaries is stored as
		// the new selection. setApiariesRefresh(true) is set whether or not a row was found, and the
		// host is told.
		Apiary apiary = loadSelectedApiary();

		// If no apiary found, select the first available
		if (apiary == null) {

			// Get the list of apiaries
			List<Apiary> rows = loadApiaries();

			// Check if there are any apiaries available
			if (rows.size() == 0) {
				// No apiaries available
				settings.setCurrentApiaryId("0");
				// When no apiaries exist, this toast is followed by the no-apiary toast from
				// checkApiarySelected below.
				Toast.makeText(getActivity(), getString(R.string.apiaries_zero), Toast.LENGTH_LONG).show();
			} else {
				// The first row in the order listApiaries returns becomes the new selection, and
				// the apiaryId field is updated too, so the queries that follow in refreshCards
				// use it.
				apiary = rows.get(0);
				// Update settings
				apiaryId = apiary.getId();
				settings.setCurrentApiaryId(apiaryId);
				Toast.makeText(getActivity(), getString(R.string.apiary_select) + " " + apiary.getApiary(), Toast.LENGTH_LONG).show();
			}

			settings.setApiariesRefresh(true);

			// The host resumed before this fragment, so its drawer header follows the new selection
			// only when told
			if (resumeListener != null) {
				resumeListener.refresh();
			}

		}

		// Header text
		if (checkApiarySelected()) {
			// The selected branch uses apiary, which is set here either by loadSelectedApiary or
			// from rows.get(0); with no apiaries, the stored id is "0" and the else branch runs.
			apiaryAddButton.setVisibility(View.GONE);
			apiariesImageButton.setVisibility(View.VISIBLE);
			// The greeting depends on the current hour (see getGreeting) and is followed by the
			// owner name, e.g. "<afternoon greeting> <owner>".
			welcomeTextView.setText(getGreeting() + " " + apiary.getOwner());
			String apiaryDetail = apiary.getApiary() + " " + apiary.getAddress();
			apiaryTextView.setText(apiaryDetail);
		} else {
			apiaryAddButton.setVisibility(View.VISIBLE);
			apiariesImageButton.setVisibility(View.GONE);
			welcomeTextView.setText(getString(R.string.dashboard_no_apiary));
			apiaryTextView.setText(getString(R.string.apiary_title));
		}

	}

	// Update the last note
	private void updateNotes () {

		// Built as the label followed by one segment per row; for one row the text is "<label>
		// <date> <title> <extra info>", with the extra part left out when it is null.
		String displayNotes;
		List<ExtendedNote> rows;

		displayNotes = getString(R.string.dashboard_note_last);

		// A new helper is opened and closed on every call; the returned rows are used after close.
		ApiaryDatabase mydb = new ApiaryDatabase(getActivity());
		mydb.openDatabase();
		// The trailing "1" is passed as is; updateTodos passes "3" in the same place.
		rows = mydb.listNotesWithHive(apiaryId, null, "1");
		mydb.close();

		// With no rows the label is replaced by the zero message and the loop below adds nothing.
		if (rows.size() == 0) {
			displayNotes = getString(R.string.notes_zero);
		}

		for (ExtendedNote row : rows) {

			// Title
			displayNotes += " " + row.getNoteDate() + " " + row.getTitle();

			// Extra info
			if (row.getExtraInfo() != null) {
				displayNotes += " " + row.getExtraInfo();
			}

		}

		notesTextView.setText(displayNotes);

	}

	// Update the last veterinary checks
	private void updateVeterinaryChecks () {

		// Same pattern as updateNotes; each row adds " <date> (<examined>)" after the label.
		String displayVeterinaryChecks;
		List<InspectionRecord> rows;

		displayVeterinaryChecks = getString(R.string.dashboard_veterinary_check_last);

		ApiaryDatabase mydb = new ApiaryDatabase(getActivity());
		mydb.openDatabase();
		rows = mydb.listVeterinaryChecks(apiaryId, null, null, null, null, "1");
		mydb.close();

		// The empty message replaces the label, so it appears alone.
		if (rows.size() == 0) {
			displayVeterinaryChecks = getString(R.string.veterinary_checks_zero);
		}

		for (InspectionRecord row : rows) {

			// Examined frames
			displayVeterinaryChecks += " " + row.getCheckDate() + " (" + row.getExamined() + ")";

		}

		veterinaryChecksTextView.setText(displayVeterinaryChecks);

	}

	// Update the last treatment
	private void updateTreatments () {

		// Same pattern again; each row adds " <date> - <disease>" and then " <remarks>" when
		// remarks are not null.
		String displayTreatments;
		List<TreatmentRecordExtra> rows;

		displayTreatments = getString(R.string.dashboard_treatments_last);

		ApiaryDatabase mydb = new ApiaryDatabase(getActivity());
		mydb.openDatabase();
		rows = mydb.listTreatmentsWithHive(apiaryId, null, "1");
		mydb.close();

		if (rows.size() == 0) {
			displayTreatments = getString(R.string.treatments_zero);
		}

		for (TreatmentRecordExtra row : rows) {

			// Disease and date
			displayTreatments += " " + row.getTreatmentDate() + " - " + row.getDisease();

			// Treatment remarks
			if (row.getRemarks() != null) {
				displayTreatments += " " + row.getRemarks();
			}

		}

		treatmentsTextView.setText(displayTreatments);

	}

	// Update the to-do list
	private void updateTodos () {

		String todos;
		List<ForageSiteExtra> rows;

		todos = getString(R.string.dashboard_todo_last);

		ApiaryDatabase mydb = new ApiaryDatabase(getActivity());
		mydb.openDatabase();
		// The same query is passed "3" here in the position where the other card queries pass "1".
		rows = mydb.listTodosWithHive(apiaryId, null, null, null, "3");
		mydb.close();

		if (rows.size() == 0) {
			todos = getString(R.string.todos_zero);
		}

		// Each row starts on a new line with "- ", e.g. label, then "\n- <start date> <subject>
		// <notes>", so the rows stack below the label.
		for (ForageSiteExtra row : rows) {

			// Title
			todos += "\n- " + row.getStartDate() + " " + row.getSubject();

			// Notes
			if (row.getNotes() != null) {
				todos += " " + row.getNotes();
			}

		}

		todoTextView.setText(todos);

	}

	// Show dashboard tip
	private void showTipDialog () {

		// The tip uses a custom view so the text can be longer than a plain message; OK is its
		// only button.
		AlertDialog.Builder tipDialog = new AlertDialog.Builder(getActivity());

		tipDialog.setTitle(R.string.dashboard_title);
		tipDialog.setIcon(R.drawable.ic_dashboard);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflated with a null root because AlertDialog supplies the parent when setView is used.
		View view = inflater.inflate(R.layout.dialog_tip, null);

		TextView tipTextView = view.findViewById(R.id.tip_textView);
		tipTextView.setText(getString(R.string.dashboard_tip));
		tipDialog.setView(view);

		// The lambda forwards to onTipOkClick, which stores the tip flag and closes the dialog.
		tipDialog.setPositiveButton(R.string.button_ok, (dialog, id) -> onTipOkClick(dialog, id));

		AlertDialog dialog = tipDialog.create();
		dialog.show();

	}

	// Show the popup window for more links.
	private void showMoreMenu (View v){

		// Anchored to the tapped "more" button; the same view is captured in the listener so the
		// chosen item can be mapped back to its card.
		PopupMenu popup = new PopupMenu(getActivity(), v);
		popup.setOnMenuItemClickListener(item -> onMoreMenuItemClick(v, item));

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.dashboard_more, popup.getMenu());
		popup.show();

	}

	/**
	 * Hour ranges pick the text: 0 to 11 morning, 12 to 17 afternoon, 18 to 23 evening; e.g. 17:59
	 * gives afternoon and 18:00 gives evening. The welcome string is the starting value before the
	 * ranges are checked.
	 */
	private String getGreeting () {

		// Default
		String greeting = getString(R.string.dashboard_welcome);

		Calendar calendar = Calendar.getInstance();

		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		if (hour >= 0 && hour <= 11)  {
			greeting = getString(R.string.dashboard_morning);
		}

		if (hour > 11 && hour <= 17) {
			greeting = getString(R.string.dashboard_afternoon);
		}

		if (hour > 17 && hour <= 23) {
			greeting = getString(R.string.dashboard_evening);
		}

		return greeting;

	}

	// Open a screen
	private void openScreen (Class className) {
		// An explicit intent with no extras, so each target screen reads the selected apiary from
		// settings itself.
		Intent gotoIntent = new Intent(getActivity(), className);
		startActivity(gotoIntent);
	}

    // Open a URL
	private void openUrl (String url) {

		// If no app can handle the URI, resolveActivity returns null and the tap does nothing,
		// with no message.
		Uri uri = Uri.parse(url);
		Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, uri);

		if (openUrlIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(openUrlIntent);
		}

	}

    // Open the app page in Google Play
	private void openMarketPage () {

		// The market URI needs a store app; if none is installed, startActivity throws
		// ActivityNotFoundException, which is caught below.
		Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
		openUrlIntent.setData(Uri.parse("market://details?id=com.soltavia.apiarybook"));
		try {
			startActivity(openUrlIntent);
		} catch (ActivityNotFoundException e) {
			// No app can handle the store link; the request is ignored
		}

	}

    // Open location on map
	private void openApiaryLocation () {

	    // Looks up the apiary by the apiaryId field. Both latitude and longitude must be non-empty
	    // to use the in-app map; otherwise the address goes to the external maps app, and with no
	    // address a toast is shown.
	    Apiary apiary = loadSelectedApiary();

	    String title = apiary.getApiary();
	    String address = apiary.getAddress();

	    String latitude = apiary.getLatitude();
	    String longitude = apiary.getLongitude();

	    // Check if apiary coordinates have been captured
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            // The in-app map gets the name and both coordinates as string extras, with mode
            // "view".
            Intent on_map = new Intent(getActivity(), ReportMapActivity.class);
            on_map.putExtra("mode", "view");
            on_map.putExtra("name", title);
            on_map.putExtra("lat", latitude);
            on_map.putExtra("lon", longitude);
            startActivity(on_map);
        } else {

            if (!TextUtils.isEmpty(address)) {
                // Open in Google Maps
                openMap(address);
            } else {
                // No address provided
                Toast.makeText(getActivity(), getString(R.string.apiary_no_address), Toast.LENGTH_SHORT).show();
            }

        }

    }

    // Open map
	private void openMap (String address) {

		// The address is encoded before it goes into the geo query. setPackage limits the intent to
		// that one maps app. If that app is absent, nothing opens and no toast is shown.
		Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
		// The encoded address goes into the q parameter of a geo URI centred at 0,0, e.g. "Main St
		// 5" becomes "geo:0,0?q=Main%20St%205".
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
		mapIntent.setPackage("com.google.android.apps.maps");

		// The toast is shown only when the maps app resolves, just before it opens.
		if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			Toast.makeText(getActivity(), getString(R.string.apiary_map_address), Toast.LENGTH_SHORT).show();
			startActivity(mapIntent);
		}

	}

    /**
     * ACTION_SENDTO with a bare "mailto:" URI restricts the chooser to email apps; the recipient
     * and subject go in as extras.
     */
    private void sendFeedbackEmail(String feedbackType) {
        Intent sendFeedbackIntent = new Intent(Intent.ACTION_SENDTO);
        sendFeedbackIntent.setData(Uri.parse("mailto:"));

        String[] to_addresses = new String[]{"feedback@app-host.example"};
        sendFeedbackIntent.putExtra(Intent.EXTRA_EMAIL, to_addresses);
        sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackType);

        // Without an email app the request is dropped with no message.
        if (sendFeedbackIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(sendFeedbackIntent);
        }

    }

	// Apiaries picker
	private void showApiaryPicker () {

		// Get the list of apiaries
		final List<Apiary> rows = loadApiaries();

        // Apiaries array
        List<String> itemsList = new ArrayList<>();

        // Add apiaries to list
		for (Apiary row : rows) {
			// Names are added in the same order as rows, so the index the dialog reports points to
			// the matching row in rows.
			itemsList.add(row.getApiary());
		}

		// Convert to CharSequence
		final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_apiary_title);
		builder.setIcon(R.drawable.ic_apiaries);

		// The pick updates the field and the stored id, raises the refresh flag, redraws the cards
		// at once without waiting for onResume, and then tells the host.
		builder.setItems(items, (dialog, item) -> {

			// Update data
			apiaryId = rows.get(item).getId();

			// Update settings
			settings.setCurrentApiaryId(apiaryId);
			settings.setApiariesRefresh(true);

			// Refresh fragment content
			refreshCards();

			// Notify the parent activity of the change
			if (resumeListener != null) {
				resumeListener.refresh();
			}

		});

		// Cancel just closes the dialog; the selection stays unchanged.
		builder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> {
			// Do nothing if cancel pressed
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	// More
	private boolean onMoreMenuItemClick (View v, MenuItem menuItem) {

		// Check if an apiary is created and selected
		if (checkApiarySelected()) {

			// Only action_add is handled and returns true; any other item, or a failed apiary
			// check, returns false.
			switch (menuItem.getItemId()) {

				case R.id.action_add:
					// Edit
					Class gotoClass = null;
					// The anchor button's id decides which editor opens; an id without a case
					// opens nothing but still returns true.
					switch (v.getId()) {
						case R.id.dashboard_todo_ImageButton:
							gotoClass = ToDoActivity.class;
							break;
						case R.id.dashboard_treatments_ImageButton:
							gotoClass = TreatmentActivity.class;
							break;
						case R.id.dashboard_veterinary_checks_ImageButton:
							gotoClass = VeterinaryCheckActivity.class;
							break;
					}
					if (gotoClass != null) {
						openScreen(gotoClass);
					}
					return true;

			}

		}

		return false;

	}

	// Log event for analytics
	private void logEvent (String eventId, Bundle data) {
		// Every tracked tap goes through this with the event name "button_click" and a
		// "button_name" entry.
		analytics.logEvent(eventId, data);
	}

	// Share the app
	private void shareApp () {

		// All three texts come from string resources and go to the sheet as arguments.
		String shareText = getString(R.string.about_share_googleplay);
		String shareLink = getString(R.string.about_share_googleplay_url);
		String shareSubject = getString(R.string.about_share_subject);

		ShareSheet shareSheet = new ShareSheet();

		Bundle bundle = new Bundle();
		bundle.putString("subject", shareSubject);
		bundle.putString("text", shareText);
		bundle.putString("address", shareLink);

		// The arguments are set before show, so the sheet can read them when it is created.
		shareSheet.setArguments(bundle);
		shareSheet.show(getActivity().getSupportFragmentManager(), "ShareBottomSheet");

	}

	// Show newsletter dialog info
	private void showNewsletterDialog () {

		// Any exception from creating or showing the dialog is logged and the tap does nothing
		// else.
		try {

			NewsletterDialogFragment newsletterDialog = new NewsletterDialogFragment();
			newsletterDialog.show(getActivity().getSupportFragmentManager(), "NewsletterDialogFragment");

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}

	// Get the list of apiaries
	private List<Apiary> loadApiaries () {

		// Opens and closes its own helper; the picker and updateHeader each call it separately.
		ApiaryDatabase mydb = new ApiaryDatabase(getActivity());
		mydb.openDatabase();
		List<Apiary> rows = mydb.listApiaries();
		mydb.close();

		return rows;

	}

	// Load the selected apiary
	private Apiary loadSelectedApiary () {

		// Returns whatever findApiary returns for the apiaryId field; updateHeader treats null as
		// "no such apiary" and picks another.
		ApiaryDatabase mydb = new ApiaryDatabase(getActivity());
		mydb.openDatabase();
		Apiary apiary = mydb.findApiary(apiaryId);
		mydb.close();

		return apiary;

	}

	// Send check in info for social media
	private void shareCheckin () {

		try {

			// Everything is inside one try, so any exception, including the checked one from
			// URLEncoder.encode, ends in the share error toast.
			Apiary apiary = loadSelectedApiary();

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			String coords = getString(R.string.checkin_share_google_maps);

			String lat = apiary.getLatitude();
			String lon = apiary.getLongitude();
			String address = apiary.getAddress();

			// Coordinates win over the address; e.g. lat "45.1" and lon "7.6" append "45.1,7.6" to
			// the map prefix, with only an address it is URL-encoded and appended, and with
			// neither the prefix stays alone.
			if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
				// add coordinates
				coords += lat + "," + lon;
			} else if (!TextUtils.isEmpty(address)) {
				// add address
				coords += URLEncoder.encode(address, "UTF-8");
			}

			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.checkin));
			// Text format: "<owner> <check-in phrase> <apiary>, <address> - <map text>".
			sendIntent.putExtra(Intent.EXTRA_TEXT, apiary.getOwner() + " " + getString(R.string.checkin_share_subject) + " " + apiary.getApiary() + ", " + apiary.getAddress() + " - " + coords);

			// Shown through a chooser titled with the share_to string.
			startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_to)));

		} catch (Exception e) {
			Toast.makeText(getActivity(), getString(R.string.dashboard_share_error), Toast.LENGTH_SHORT).show();
		}

	}

	// Load the advertisement
	private void loadAds () {

		// The default locale's language and country are sent so the server can choose a matching
		// ad.
		String countryCode, languageCode;
		Locale locale = Locale.getDefault();
		countryCode = locale.getCountry();
		languageCode = locale.getLanguage();

		// A new Retrofit instance with the Gson converter is built on every refresh.
		Retrofit.Builder builder = new Retrofit.Builder();
		builder.baseUrl("https://ads.app-host.example/");
		builder.addConverterFactory(GsonConverterFactory.create());
		Retrofit retrofit = builder.build();

		ApiService apiService = retrofit.create(ApiService.class);

		// enqueue runs the request in the background; on Android, Retrofit delivers the callbacks
		// on the main thread, so the fields and the banner are updated there.
		Call<AdItem> call = apiService.getAds("Android", "Dashboard", languageCode, countryCode);
		call.enqueue(new Callback<AdItem>() {

			@Override
			public void onResponse (Call<AdItem> call, Response<AdItem> response) {
				// A non-successful response changes nothing, so the previous ad or placeholder
				// stays.
				if (response.isSuccessful()) {

					AdItem adItem = response.body();

					// Any exception while reading the body is caught and logged; fields already
					// assigned before it keep their new values.
					try {

						adUrl = adItem.getWeb();
						adId = adItem.getId();
						loadBanner(adItem.getLogo());

					} catch (Exception e) {
						Log.e(TAG, e.toString());
					}

				}
			}

			@Override
			public void onFailure (Call<AdItem> call, Throwable t) {
				// A failed call is only logged; the banner and ad fields stay as they were.
				Log.e(TAG, t.toString());
			}

		});

	}

	// Click on the advertisement
	private void clickAd () {

		// Logs the tap, records the click for the current adId with the same platform, screen and
		// locale values that loadAds sends, and then opens adUrl.
		Bundle adBundle = new Bundle();
		adBundle.putString("button_name", "dashboard_click_ads");
		logEvent("button_click", adBundle);

		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();

		// Record the ad click
        AdsApi.fetchAds(adId, "Android", "Dashboard", language, country);

        // Open the link in browser
        openUrl(adUrl);

	}

	// Display the banner
	private void loadBanner (String url) {

		// Banner request options
		RequestOptions options = new RequestOptions()
				.centerCrop()
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.placeholder(R.drawable.mindthebees_banner);

		// Glide.with(this) binds the request to the fragment's lifecycle, so a load still running
		// when the fragment is destroyed is cleared.
		Glide.with(this).load(url)
				.apply(options)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(adsImageView);

	}

	// Get the week of the year
	private int getWeekOfYear () {
		// A new Calendar in the default time zone and locale, read once per onCreateView.
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.WEEK_OF_YEAR);
	}

}
