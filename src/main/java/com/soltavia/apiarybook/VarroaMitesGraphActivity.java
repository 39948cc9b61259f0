/*
 * Draws a line chart of varroa mite counts over time for the period picked in a spinner. It covers
 * either the hive passed in the intent or, when no hive id is given, the current apiary from
 * AppPreferences. Each spinner selection runs loadChart, which queries ApiaryDatabase oldest first
 * and builds one data set per infestation code. The chart can be printed as a bitmap through
 * PrintHelper, or saved as a JPEG in the cache directory and shared through a FileProvider URI.
 * Hive id and number survive recreation through the saved instance state.
 */
package com.soltavia.apiarybook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.model2.VarroaTest;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VarroaMitesGraphActivity extends AppCompatActivity {

	private AppPreferences session = null;

	private Spinner filterSpinner;
	private LineChart chart;

	private String hiveId, hiveNo;
	private String[] filterValues, infestationValues, infestationTitles;

	/**
	 * X positions are the dates of tests with a non-empty count, in query order. Each point's x is
	 * the index of its date in that list, so a repeated date reuses its first index. For example,
	 * dates A, B, A give x values 0, 1, 0. Points are grouped by infestation code, and each group
	 * becomes a data set.
	 */
	private void loadChart() {
		try {
			final List<VarroaTest> mites = queryMites();
			if (mites.size() != 0) {

				final ArrayList<String> xVals = new ArrayList<>();

				for (VarroaTest t : mites) {
					if (!TextUtils.isEmpty(t.getNumber())) {
						xVals.add(t.getVarroaDate());
					}
				}

				// category - entries
				final Map<String, ArrayList<Entry>>
						data = new HashMap<>();

				for (VarroaTest t : mites) {
					if (!TextUtils.isEmpty(t.getNumber())) {
						ArrayList<Entry> yVals =
								data.get(t.getInfestation());
						if (yVals == null) {
							yVals = new ArrayList<>();
							data.put(t.getInfestation(), yVals);
						}
						// A count that is not a number makes parseFloat throw; the outer catch
						// logs it and shows the error toast.
						yVals.add(new Entry(xVals.indexOf(t
								.getVarroaDate()), Float.parseFloat(t.getNumber())));
					}
				}

				final ArrayList<ILineDataSet> dataSets = new ArrayList<>();
				final List infestations = Arrays.asList(infestationValues);

				for (Map.Entry<String, ArrayList<Entry>> e : data
						.entrySet()) {
					final String k = e.getKey();
					// A code missing from infestationValues gives -1, and the array access throws
					// into the outer catch.
					final int i = infestations.indexOf(k);
					final String title = infestationTitles[i];
					final LineDataSet set = new LineDataSet(e.getValue(), title);
					set.setColor(ContextCompat.getColor(this, R.color.brown));
					set.setCircleColor(ContextCompat.getColor(this, R.color.brown));
					set.setHighlightEnabled(true);
					set.setDrawFilled(true);
					set.setFillColor(ContextCompat.getColor(this, R.color.darkyellow_overlay));
					dataSets.add(set);
				}

				final LineData lineData = new LineData(dataSets);
				// Turns an axis value back into its date label; an index outside xVals logs the
				// error and leaves the label empty.
				final ValueFormatter formatter = new ValueFormatter() {
					@Override
					public String getFormattedValue(float v) {
						String s = "";
						try {
							s = xVals.get((int) v);
						} catch (Exception e) {
							Log.e("VarroaGraphActivity", e.toString());
						}
						return s;
					}
				};

				XAxis xAxis = chart.getXAxis();
				// Granularity 1 keeps labels on whole indexes, so every label maps to one entry of
				// xVals.
				xAxis.setGranularity(1.0F);
				xAxis.setLabelCount(5);
				xAxis.setValueFormatter(formatter);

				chart.setData(lineData);
				chart.invalidate();
			} else {
				// Clearing the data makes the chart show its no-data text instead of the previous
				// period's lines.
				chart.setData(null);
				chart.invalidate();
				Toast.makeText(this, getString(R.string.beehives_graph_no_data), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e("VarroaGraphActivity", e.toString());
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Prints the chart as currently drawn, scaled to fit the page; devices without print support
	 * get a toast.
	 */
	private void printChart() {
		if (PrintHelper.systemSupportsPrint()) {
			final Bitmap bitmap = chart.getChartBitmap();
			final PrintHelper printHelper = new PrintHelper(
					VarroaMitesGraphActivity.this);
			printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
			printHelper.printBitmap(getString(R.string.title_activity_varroa_mites), bitmap);
		} else {
			Toast.makeText(VarroaMitesGraphActivity.this, getString(R.string.print_kitkat),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The period comes from filterValues at the spinner position. "Lifetime", or any value not
	 * matched, leaves both date bounds null.
	 */
	private List<VarroaTest> queryMites() {
		List<VarroaTest> result;
		final String apiaryId = session.getCurrentApiaryId();
		// The apiary id is passed only when there is no hive id, so the query is limited either by
		// hive or by apiary.
		final String hid = hiveId != null ? null : apiaryId;
		final String period = filterValues[filterSpinner
				.getSelectedItemPosition()];

		String openDateStart = null;
		String openDateEnd = null;

		switch (period) {

			case "CurrentYear":
				openDateStart = DateUtils2.getFirstDayOfYear();
				openDateEnd = DateUtils2.getLastDayOfYear();
				break;

			case "PreviousYear":
				openDateStart = DateUtils2.getFirstDayOfPreviousYear();
				openDateEnd = DateUtils2.getLastDayOfPreviousYear();
				break;

			case "Lifetime":
				break;
		}

		final ApiaryDatabase h = new ApiaryDatabase(this);
		h.openDatabase();
		result = h.listVarroaMites(hid, hiveId, null, null, openDateStart, openDateEnd, null, "ASC");
		h.close();

		return result;
	}

	/**
	 * Uses a fixed file name, so each share overwrites the previous image. Returns null when the
	 * directory cannot be created or writing fails.
	 */
	private File saveChartBitmap(Bitmap bitmap) {
		File f;
		File file = null;

		File dir = new File(getCacheDir(), "graph");
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.d("VarroaGraphActivity", "failed to create directory");
				return null;
			}
		}

		String path = dir.getPath() + File.separator + "varroamites.jpg";
		f = new File(path);

		try (FileOutputStream ostream = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			ostream.flush();
			ostream.close();
			file = f;
		} catch (Exception e) {
		}

		return file;
	}

	private void shareChart() {
		final Bitmap bitmap = chart.getChartBitmap();
		final File file = saveChartBitmap(bitmap);

		if (file != null) {

			// The authority string must match the FileProvider declared in the app manifest, or
			// getUriForFile throws.
			final Uri uri = FileProvider.getUriForFile(this,
							"com.soltavia.apiarybook.fileprovider", file);

			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setDataAndType(uri, "image/jpeg");
			// Grants the receiving app temporary read access to the content URI, since the file
			// lives in private cache.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
		} else {
			Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The chart is not loaded here; it relies on the spinner listener reporting the initial
	 * selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_varroa_mites_graph);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		filterValues = getResources().getStringArray(R.array.graph_filter_values);

		infestationValues = getResources().getStringArray(R.array.varroa_infestation_values);
		infestationTitles = getResources().getStringArray(R.array.varroa_infestation_titles);

		session = new AppPreferences(this);

		final Intent intent = getIntent();
		hiveId = intent.getStringExtra("hiveid");
		hiveNo = intent.getStringExtra("hiveno");

		if (savedInstanceState != null) {
			hiveId = savedInstanceState.getString("varroa_mites_graph_hive_id_saved");
			hiveNo = savedInstanceState.getString("varroa_mites_graph_hive_no_saved");
		}

		chart = (LineChart) findViewById(R.id.varroa_mites_graph);
		chart.setNoDataText(getString(R.string.varroa_mites_graph_no_data));
		chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

		final Description description = new Description();
		// An empty description removes the chart's default description label.
		description.setText("");
		chart.setDescription(description);

		filterSpinner = (Spinner) findViewById(R.id.varroa_mites_spinner);
		filterSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
											   View view, int position, long id) {
						loadChart();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.varroa_mites_graph, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();

		if (id == R.id.action_print) {
			printChart();
			return true;
		}

		if (id == R.id.action_share) {
			shareChart();
			return true;
		}

		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Keys differ from those used by the list screen.
		state.putString("varroa_mites_graph_hive_id_saved", hiveId);
		state.putString("varroa_mites_graph_hive_no_saved", hiveNo);
		super.onSaveInstanceState(state);
	}
}
