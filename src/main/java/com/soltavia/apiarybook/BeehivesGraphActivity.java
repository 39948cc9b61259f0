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

import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.soltavia.apiarybook.model2.HiveCensus;
import com.soltavia.apiarybook.database.ApiaryDatabase;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DateUtils2;
import com.github.mikephil.charting.charts.LineChart;

import d.b.a.a.d.o;
import d.b.a.a.d.p;
import d.b.a.a.d.q;
import d.b.a.a.g.b.f_2;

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
public class BeehivesGraphActivity extends e_2 {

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
        b0(toolbar);         // Set toolbar

        // Enable the back button
        U().s(true);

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
        chart.setNoDataTextColor(androidx.core.content.a.d(this, R.color.brown));

        // Disable the description label
        d.b.a.a.c.c_2 description = new d.b.a.a.c.c_2();
        description.k("");
        description.g(16f);

        chart.setDescription(description);

        // Legend text size
        chart.getLegend().g(16f);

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
                ArrayList<o> values = new ArrayList<>();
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
                        values.add(new o(index, Float.parseFloat(item.getFinalNo())));

                        labels.add(item.getBeehiveDate());             // Add beehive date
                        // index grows only for rows that are plotted, so x positions run 0, 1, 2
                        // with no gaps and labels.get(x) is the date of the same row. Example:
                        // final numbers "12", "", "15" give points (0, 12) and (1, 15), and labels
                        // hold the first and third dates.
                        index++;
                    }
                }

                // Create data set
                q dataSet = new q(values, getString(R.string.beehives_graph_label));
                dataSet.C0(androidx.core.content.a.d(this, R.color.brown));
                dataSet.R0(androidx.core.content.a.d(this, R.color.brown));

                dataSet.F0(true);               // Draw values mode

                // Draw filled line chart
                dataSet.N0(true);
                dataSet.O0(androidx.core.content.a.d(this, R.color.darkyellow_overlay));

                // Create data set list
                ArrayList<f_2> dataSets = new ArrayList<>();
                dataSets.add(dataSet);


                p lineData = new p(dataSets);


                // Custom axis label formatter
                d.b.a.a.e.e_2 formatter = new d.b.a.a.e.e_2() {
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
                    public String f(float value) {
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
                d.b.a.a.c.a xAxis = chart.getXAxis();
                xAxis.D(1);             // Set custom interval
                xAxis.E(5);             // Set label count
                xAxis.H(formatter);          // Set value formatters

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
        boolean isKitKat = c.p.a.h();

        // Is KitKat or above
        if (isKitKat) {
            // The bitmap is captured at print time, so it reflects the currently selected filter.
            Bitmap bitmap = chart.getChartBitmap();           // Get chart bitmap

            // Print helper
            c.p.a photoPrinter = new c.p.a(this);
            photoPrinter.g(1);

            // Print the bitmap
            photoPrinter.e(getString(R.string.title_activity_beehives_graph), bitmap);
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
        // when they reach getBeehiveCensus.
        switch (filterValue) {
            case "CurrentYear":
                startDate = DateUtils2.getCurrentYearStart();
                endDate = DateUtils2.getCurrentYearEnd();
                break;

            case "PreviousYear":
                startDate = DateUtils2.getPreviousYearStart();
                endDate = DateUtils2.getPreviousYearEnd();
                break;
        }

        // Local database
        ApiaryDatabase localDb = new ApiaryDatabase(this);
        localDb.open();             // Open database

        // Load beehive records
        List<HiveCensus> items = localDb.getBeehiveCensus(apiaryId, startDate, endDate,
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

        try {
            FileOutputStream stream = new FileOutputStream(file);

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
            Uri uri = FileProvider.e(this, "com.soltavia.apiarybook.fileprovider", file);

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
