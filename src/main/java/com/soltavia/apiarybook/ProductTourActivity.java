/*
 * Runs a seven-page swipeable tour where each page shows an icon, a title and a description, with
 * a row of dot indicators and a next/done button. onCreate fills the static title, description and
 * image arrays before attaching the adapter, and TourPageFragment reads them by its page index, so
 * pages depend on that order. The page-change listener moves the lit dot and swaps the button icon
 * to done on the last page. On the last page the button closes the tour, or on the first run
 * records it as shown and opens the account screen.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soltavia.apiarybook.util.AppPreferences;

public class ProductTourActivity extends AppCompatActivity {

	private TourPagerAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * Static so the static TourPageFragment can reach them without an activity reference; onCreate
	 * assigns them before the pager gets its adapter.
	 */
	private static String[] titles;
	private static String[] descriptions;
	private static int[] imageIds;
	private ImageView[] dots;
	private ImageView nextButton;
	/**
	 * Index of the lit dot; onPageSelected uses it to switch the previous dot off, and 0 matches
	 * the pager's first page.
	 */
	private int currentPage = 0;
	private AppPreferences settings = null;

	public static class TourPageFragment extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";
		private int sectionNumber;

		private ImageView imageView;
		private TextView titleView;
		private TextView descriptionView;

		/**
		 * The page index goes into the arguments bundle so it survives when the framework
		 * recreates the fragment.
		 */
		public static TourPageFragment newInstance(int sectionNumber) {
			TourPageFragment fragment = new TourPageFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// With no arguments the fragment falls back to the first page.
			sectionNumber = getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER) : 0;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.fragment_product_tour, container, false);

			imageView = (ImageView) view.findViewById(R.id.producttour_image_imageView);
			// sectionNumber indexes all three shared arrays, so each must hold at least getCount()
			// entries.
			imageView.setImageResource(imageIds[sectionNumber]);

			titleView = (TextView) view.findViewById(R.id.producttour_title_textView);
			titleView.setText(titles[sectionNumber]);

			descriptionView = (TextView) view.findViewById(R.id.producttour_descr_textView);
			descriptionView.setText(descriptions[sectionNumber]);

			return view;
		}
	}

	public class TourPagerAdapter extends FragmentPagerAdapter {

		public TourPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public int getCount() {
			// Fixed page count; it must equal the seven dots, the seven image ids, the string
			// array lengths and the last index 6 tested in onPageSelected and onNextClicked.
			return 7;
		}

		@Override
		public Fragment getItem(int position) {
			return TourPageFragment.newInstance(position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_tour);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		settings = new AppPreferences(this);
		// On the first run there is no up/close button, so the tour can only be left through its
		// last page; afterwards a close icon is shown.
		if (!settings.getProductTourShown()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);
		}

		pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());

		dots = new ImageView[] {
				(ImageView) findViewById(R.id.producttour_image1_imageView),
				(ImageView) findViewById(R.id.producttour_image2_imageView),
				(ImageView) findViewById(R.id.producttour_image3_imageView),
				(ImageView) findViewById(R.id.producttour_image4_imageView),
				(ImageView) findViewById(R.id.producttour_image5_imageView),
				(ImageView) findViewById(R.id.producttour_image6_imageView),
				(ImageView) findViewById(R.id.producttour_image7_imageView),
		};

		nextButton = (ImageView) findViewById(R.id.producttour_image_next_imageView);
		nextButton.setOnClickListener(this::onNextClicked);

		titles = getResources().getStringArray(R.array.producttour_title);
		descriptions = getResources().getStringArray(R.array.producttour_description);
		imageIds = new int[] {
				R.drawable.ic_hives_black_24dp,
				R.drawable.ic_beehives_black_24dp,
				R.drawable.ic_todolist_black_24dp,
				R.drawable.ic_pastoral_trips_black_24dp,
				R.drawable.ic_harvests_black_24dp,
				R.drawable.ic_treatments_black_24dp,
				R.drawable.ic_veterinary_checks_black_24dp
		};

		pager = (ViewPager) findViewById(R.id.producttour_pager);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
			public void onPageSelected(int position) {
				// The new dot is lit before the old one is turned off; moving from page 2 to 3
				// lights dot 3, clears dot 2, then stores 3.
				dots[position].setImageResource(R.drawable.ic_viewpager_on);
				dots[currentPage].setImageResource(R.drawable.ic_viewpager_off);
				// 6 is the last index of the seven pages.
				nextButton.setImageResource(position == 6 ? R.drawable.ic_done : R.drawable.ic_next);
				currentPage = position;
			}
		});
	}

	private void onNextClicked(View view) {
		// Before the last page the button just advances, e.g. page 4 goes to 5.
		if (pager.getCurrentItem() != 6) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		} else {
			if (settings.getProductTourShown()) {
				finish();
			} else {
				// The flag is stored before leaving, so later launches show the close icon and
				// this branch finishes instead.
				settings.setProductTourShown(true);
				openAccountScreen();
			}
		}
	}

	/**
	 * Starts AccountActivity through a task stack holding only that intent, passing the extra
	 * "skip" set to "explore".
	 */
	private void openAccountScreen() {
		Intent accountIntent = new Intent(this, AccountActivity.class);
		accountIntent.putExtra("skip", "explore");
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
		taskStackBuilder.addNextIntent(accountIntent);
		taskStackBuilder.startActivities();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.product_tour, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pager != null) {
			// Drops the page listener, which reaches into this activity's dots and button, once
			// the activity is destroyed.
			pager.clearOnPageChangeListeners();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Home is the close icon shown when the tour was already seen; it simply finishes the
		// tour.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
