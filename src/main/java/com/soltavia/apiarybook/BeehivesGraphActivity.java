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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;

import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.database.ApiaryDatabase;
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
import java.util.List;

/**
 * This activity manage the display of the beehives graph. The graph use the
 * following data: date of the census and the final number of beehives for the
 * current apiary
 * 
 */
/**
 * Esta actividad gestiona la visualización del gráfico de colmenas. El gráfico
 * muestra la fecha de cada censo del colmenar actual y el número final de
 * colmenas.
 * 
 */
public class BeehivesGraphActivity extends AppCompatActivity {

    /**
     * Line chart object
     */
    private LineChart chart;

    /**
     * Filter spinner
     */
    private Spinner filterSpinner;

    /**
     * Session object
     */
    private AppPreferences session = null;

    /**
     * Filter values array
     */
    private String[] filterValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beehives_graph);

        // Custom toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);         // Set toolbar

        // Enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Indexed by the spinner's selected position in loadBeehiveRecords, so this array must
        // list the filter keys in the same order as the spinner entries. A position outside the
        // array throws inside loadChartData's try and ends in the generic error toast.
        filterValues = getResources().getStringArray(R.array.graph_filter_values);


        // User session
        session = new AppPreferences(this);

        // Set the chart
        chart = (LineChart) findViewById(R.id.beehives_graph);
        // Text shown when there is no data
        chart.setNoDataText(getString(R.string.beehives_graph_no_data));
        chart.setNoDataTextColor(ContextCompat.getColor(this, R.color.brown));

        // Disable the description label
        Description description = new Description();
        description.setText("");
        description.setTextSize(16f);

        chart.setDescription(description);

        // Legend text size
        chart.getLegend().setTextSize(16f);

        // Filter spinner
        filterSpinner = (Spinner) findViewById(R.id.beehives_spinner);
        // Create listener
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This listener is the only place the chart is loaded, because onCreate draws
                // nothing itself. Android reports the spinner's first selection after layout,
                // which gives the initial load, and every filter change reloads from the database.
                loadChartData();             // Load chart data
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Not is used
            }
        };

        // Set spinner listener
        filterSpinner.setOnItemSelectedListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.beehives_graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                shareChart();               // Share the chart
                return true;
            case R.id.action_print:
                printChart();               // Print chart
                return true;
            case android.R.id.home:
                finish();                   // Call finish
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method load the beehives census data. The beehives census are
     * displayed by beehive date, the final number of beehives are set by date.
     *
     */
    /**
     * Este método carga los datos del censo de colmenas. Los censos son
     * graficados por fecha y con el total de colmenas activas. Según el tipo
     * de filtro, se grafican los datos correspondiente al año actual, anterior
     * o si no se obtienen todos los datos disponibles.
     * 
     */
    private void loadChartData() {
        // Rebuilds the whole chart from the database on each call. An empty list clears the chart
        // and shows the no-data toast. Any exception is logged and shown as the generic error.
        try {
            // Points are placed in the order this list is returned, which is requested with "ASC".
            // The x axis therefore follows that order and does not space points by actual dates.
            List<HiveCensus> list = loadBeehiveRecords();               // Load beehive records

            if (list.size() != 0) {
                // Values list
                ArrayList<Entry> values = new ArrayList<>();
                // Labels list
                final ArrayList<String> labels = new ArrayList<>();

                int index = 0;
                for (HiveCensus item : list) {

                    // Rows with an empty final number are skipped and take no x position. A final
                    // number that is not a valid float makes Float.parseFloat throw. The outer
                    // catch then stops the whole load and shows the generic error, and the
                    // previous chart stays in place.
                    if (!TextUtils.isEmpty(item.getFinalNo())) {
                        // Add value and the final number of beehives
                        values.add(new Entry(index, Float.parseFloat(item.getFinalNo())));

                        labels.add(item.getBeehiveDate());             // Add beehive date
                        // index grows only for rows that are plotted, so x positions run 0, 1, 2
                        // with no gaps and labels.get(x) is the date of the same row. Example:
                        // final numbers "12", "", "15" give points (0, 12) and (1, 15), and labels
                        // hold the first and third dates.
                        index++;
                    }
                }

                // Create data set
                LineDataSet dataSet = new LineDataSet(values, getString(R.string.beehives_graph_label));
                dataSet.setColor(ContextCompat.getColor(this, R.color.brown));
                dataSet.setCircleColor(ContextCompat.getColor(this, R.color.brown));

                dataSet.setHighlightEnabled(true);               // Highlight mode

                // Draw filled line chart
                dataSet.setDrawFilled(true);
                dataSet.setFillColor(ContextCompat.getColor(this, R.color.darkyellow_overlay));

                // Create data set list
                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);


                LineData lineData = new LineData(dataSets);


                // Custom axis label formatter
                ValueFormatter formatter = new ValueFormatter() {
                    /**
                     * This method return the label by value
                     *
                     * @param value
                     *            The value of the label
                     * @return The label value by index
                     */
                    /**
                     * Este método retorna la fecha del censo como etiqueta
                     * para el eje X.
                     * 
                     * @param value
                     *            El índice de la etiqueta
                     * @return La fecha del censo según la posición del mismo.
                     */
                    @Override
                    public String getFormattedValue(float value) {
                        String label = "";

                        // The cast truncates, so 1.7 reads labels[1]. Axis values with no matching
                        // label, such as negative ones or ones past the last point, throw here and
                        // come back as an empty label instead of breaking the drawing.
                        try {
                            // Get label by index
                            label = labels.get((int) value);
                        } catch (Exception ex) {
                            Log.e("BeehivesGraphActivity", ex.toString());
                        }

                        return label;
                    }

                };

                // Get axis
                XAxis xAxis = chart.getXAxis();
                xAxis.setGranularity(1);             // Set custom interval
                xAxis.setLabelCount(5);             // Set label count
                xAxis.setValueFormatter(formatter);          // Set value formatters

                chart.setData(lineData);             // Set chart data
                chart.invalidate();             // Refresh chart
            }
            else {
                // Set empty data
                chart.setData(null);

                // Refresh chart
                chart.invalidate();

                // Not found data
                Toast.makeText(this, getString(R.string.beehives_graph_no_data), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Log.e("BeehivesGraphActivity", ex.toString());
            // Generic error
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method print the current chart
     */
    private void printChart() {
        // Check whether printing is supported
        boolean isKitKat = PrintHelper.systemSupportsPrint();

        // Is KitKat or above
        if (isKitKat) {
            // The bitmap is captured at print time, so it reflects the currently selected filter.
            Bitmap bitmap = chart.getChartBitmap();           // Get chart bitmap

            // Print helper
            PrintHelper photoPrinter = new PrintHelper(this);
            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

            // Print the bitmap
            photoPrinter.printBitmap(getString(R.string.title_activity_beehives_graph), bitmap);
        } else {
            // KitKat below
            Toast.makeText(this, getString(R.string.print_kitkat), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method load the beehive census from the local database
     *
     * @return The list with the beehive census,
     */
    /**
     * Este método obtiene los censos de colmenas almacenados localmente. Si el
     * filtro es diferente de "Lifetime", se utilizan los rangos de fechas para
     * obtener los datos.
     * 
     * @return La lista con los censos de las colmenas.
     */
    private List<HiveCensus> loadBeehiveRecords() {
        // Current apiary
        String apiaryId = session.getCurrentApiaryId();
        // Filter value
        String filterValue = filterValues[filterSpinner.getSelectedItemPosition()];

        // Date ranges
        String startDate = null;
        String endDate = null;

        // Only "CurrentYear" and "PreviousYear" set a range. Any other key leaves both dates null
        // when they reach listBeehives.
        switch (filterValue) {
            case "CurrentYear":
                startDate = DateUtils2.getFirstDayOfYear();
                endDate = DateUtils2.getLastDayOfYear();
                break;

            case "PreviousYear":
                startDate = DateUtils2.getFirstDayOfPreviousYear();
                endDate = DateUtils2.getLastDayOfPreviousYear();
                break;
        }

        // Local database
        ApiaryDatabase localDb = new ApiaryDatabase(this);
        localDb.openDatabase();             // Open database

        // Load beehive records
        List<HiveCensus> items = localDb.listBeehives(apiaryId, startDate, endDate,
                null, "ASC");

        localDb.close();             // Close database

        return items;
    }

    /**
     * This method save the chart bitmap in a file
     *
     * @return The chart as image
     */
    /**
     * Este método almacena la imagen del bitmap en un archivo.
     * 
     * @param b
     *            El bitmap del gráfico
     * 
     * @return El archivo con la imagen del gráfico.
     */
    private File saveChartImage(Bitmap b) {

        // Writes to one fixed file under the cache folder, so each share overwrites the previous
        // image. Returns null when the folder cannot be created or the write throws, so callers
        // must check for null.
        File file = null;               // Image file

        // Temporal folder name
        File folder = new File(getCacheDir(), "graph");

        // Create cache folder
        if (!folder.exists()) {
            boolean result = folder.mkdirs();               // Create folder

            // Failed to create directory
            if (!result) {
                Log.d("BeehivesGraphActivity", "failed to create directory");
                return null;
            }
        }

        // File image name
        String imageUrl = folder.getPath() + File.separator + "beehivesgraph.jpg";

        // Image file
        file = new File(imageUrl);

        try (FileOutputStream stream = new FileOutputStream(file)) {

            // The format must stay in step with the "image/jpeg" type sent in shareChart.
            b.compress(Bitmap.CompressFormat.JPEG, 100, stream);               // Compress as jpeg

            stream.flush();               // Flush stream
            stream.close();               // Close stream
        } catch (Exception ex) {
            // Set null if an error is thrown
            file = null;
        }

        return file;
    }

    /**
     * This method share the graphics as image
     * 
     */
    /**
     * Este método comparte el gráfico a través de otras aplicaciones como una
     * imagen.
     * 
     */
    private void shareChart() {
        // Save the chart image
        File file = saveChartImage(chart.getChartBitmap());

        // The bitmap is taken at share time, so it shows whichever filter is selected at that
        // moment. A null file means saving failed.
        if (file != null) {
            // Uri object
            Uri uri = FileProvider.getUriForFile(this, "com.soltavia.apiarybook.fileprovider", file);

            // Intent object
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setDataAndType(uri, "image/jpeg");
            // Lets the receiving app read the URI for this one intent without needing its own file
            // access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // Share the beehive image record
            startActivity(Intent.createChooser(intent, getText(R.string.share_to)));
        } else {
            Toast.makeText(this, getString(R.string.dialog_error), Toast.LENGTH_LONG).show();
        }
    }
}
