/*
 * Works out sugar syrup quantities on two tabs. The first tab multiplies hives by sugar per hive
 * into a total, then chains into a second step that splits that total into sugar and water, using
 * the ratio chosen in a spinner and a density factor. The second tab starts from sugar per hive
 * and derives syrup total, syrup per hive and water in one pass. Both tabs read the same ratio
 * titles and the density array picked by updateLabels, which must run before any calculation and
 * runs again when the measurement system changes. Empty or unparsable input ends a calculation
 * with a short error toast.
 */
package com.soltavia.apiarybook;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soltavia.apiarybook.dialog.MeasurementSystemDialogFragment;
import com.soltavia.apiarybook.dialog.ShareSheet;
import com.soltavia.apiarybook.util.AppPreferences;
import com.soltavia.apiarybook.util.DecimalFormatter;
import com.soltavia.apiarybook.util.KeyboardUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;

public class SugarSyrupActivity extends AppCompatActivity implements MeasurementSystemDialogFragment.OnMeasurementSystemSetListener {

    private EditText hivesEdit;
    private EditText sugarHiveEdit;
    private TextInputLayout sugarHiveLayout;
    private EditText sugarTotalEdit;
    private TextInputLayout sugarTotalLayout;
    private Spinner sugarRatioSpinner;
    private TextView sugarRatioInfoView;
    private EditText sugarAmountEdit;
    private TextInputLayout sugarAmountLayout;
    private EditText waterAmountEdit;
    private TextInputLayout waterAmountLayout;
    private EditText secondHivesEdit;
    private EditText secondSugarHiveEdit;
    private TextInputLayout secondSugarHiveLayout;
    private Spinner secondRatioSpinner;
    private TextView secondRatioInfoView;
    private EditText secondTotalEdit;
    private TextInputLayout secondTotalLayout;
    private EditText secondSyrupHiveEdit;
    private TextInputLayout secondSyrupHiveLayout;
    private EditText secondSugarAmountEdit;
    private TextInputLayout secondSugarAmountLayout;
    private EditText secondWaterAmountEdit;
    private TextInputLayout secondWaterAmountLayout;
    private Button calculateTotalButton;
    private Button calculateButton;
    private Button secondCalculateButton;
    private LinearLayout infoLayout1;
    private LinearLayout infoLayout2;
    private TabLayout tabLayout;
    /**
     * Resource string arrays read once in onCreate. measurementValues turns the stored setting
     * into an index, and the title arrays are read at that same index, so each needs at least as
     * many entries as measurementValues. ratioTitles is instead indexed by spinner position, and
     * each entry must be two integers joined by a colon.
     */
    private String[] measurementValues;
    private String[] ratioTitles;
    private String[] ratioInfoTitles;
    private String[] volumeTitles;
    private String[] massTitles;  
    /**
     * Per-ratio divisors for the first measurement system, indexed by ratio spinner position, so
     * their order and count must match ratioTitles. A spinner position past the third entry throws
     * inside the calculations' try blocks and shows the error toast.
     */
    private Double[] primaryDensities = { 1.600, 3.800, 2.200 };
    /**
     * Same layout as primaryDensities, used for every other measurement system.
     */
    private Double[] secondaryDensities = { 1.288, 2.863, 1.575 };
    /**
     * A copy of one of the two arrays above, chosen by updateLabels. It is null until updateLabels
     * runs, which onCreate does before any button can be pressed.
     */
    private Double[] selectedDensities;
    private AppPreferences preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugarsyrup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = new AppPreferences(this);

        measurementValues = getResources().getStringArray(R.array.sugar_syrup_measurement_values);
        ratioTitles = getResources().getStringArray(R.array.sugar_syrup_ratio_titles);
        ratioInfoTitles = getResources().getStringArray(R.array.sugar_syrup_ratio_info_titles);
        volumeTitles = getResources().getStringArray(R.array.sugar_syrup_volume_titles);
        massTitles = getResources().getStringArray(R.array.sugar_syrup_mass_titles);
        
        infoLayout1 = (LinearLayout) findViewById(R.id.sugar_syrup_info_1);
        infoLayout2 = (LinearLayout) findViewById(R.id.sugar_syrup_info_2);
        // Indexed by tab position, so the tab layout must not hold more than two tabs; each tab's
        // info panel is shown or hidden as its tab changes.
        final LinearLayout[] infoLayouts = new LinearLayout[] {infoLayout1, infoLayout2};
        tabLayout = (TabLayout) findViewById(R.id.sugar_syrup_tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab){
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab){
                // Dismisses a keyboard opened from one tab's fields when the user switches to the
                // other tab.
                KeyboardUtils.hideKeyboard(SugarSyrupActivity.this);
                infoLayouts[tab.getPosition()].setVisibility(View.GONE);
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab){
                infoLayouts[tab.getPosition()].setVisibility(View.VISIBLE);
            }
        });

        hivesEdit = (EditText) findViewById(R.id.sugarsyrup_numberhives);
        sugarHiveEdit = (EditText) findViewById(R.id.sugarsyrup_sugarhive);
        sugarHiveLayout = (TextInputLayout) findViewById(R.id.sugarsyrup_sugarhive_layout);
        sugarTotalEdit = (EditText) findViewById(R.id.sugarsyrup_total);
        sugarTotalLayout = (TextInputLayout) findViewById(R.id.sugarsyrup_total_layout);
        calculateTotalButton = (Button) findViewById(R.id.sugarsyrup_calculate_total);
        // The total button fills the total field and then triggers the sugar-and-water step
        // itself; see calculateTotal.
        calculateTotalButton.setOnClickListener(view -> calculateTotal(view));
        sugarRatioSpinner = (Spinner) findViewById(R.id.sugarsyrup_ratio);
        sugarRatioInfoView = (TextView) findViewById(R.id.sugarsyrup_ratio_info);
        sugarAmountEdit = (EditText) findViewById(R.id.sugarsyrup_sugar);
        sugarAmountLayout = (TextInputLayout) findViewById(R.id.sugarsyrup_sugar_layout);
        waterAmountEdit = (EditText) findViewById(R.id.sugarsyrup_water);
        waterAmountLayout = (TextInputLayout) findViewById(R.id.sugarsyrup_water_layout);
        calculateButton = (Button) findViewById(R.id.sugarsyrup_calculate);
        calculateButton.setOnClickListener(view -> calculateSugarAndWater(view));

        secondHivesEdit = (EditText) findViewById(R.id.sugarsyrup2_hives);
        secondSugarHiveEdit = (EditText) findViewById(R.id.sugarsyrup2_sugarhive);
        secondSugarHiveLayout = (TextInputLayout) findViewById(R.id.sugarsyrup2_sugarhive_layout);
        secondRatioSpinner = (Spinner) findViewById(R.id.sugarsyrup2_ratio);
        secondRatioInfoView = (TextView) findViewById(R.id.sugarsyrup2_ratio_info);
        secondTotalEdit = (EditText) findViewById(R.id.sugarsyrup2_total);
        secondTotalLayout = (TextInputLayout) findViewById(R.id.sugarsyrup2_total_layout);
        secondSyrupHiveEdit = (EditText) findViewById(R.id.sugarsyrup2_sugarsyruphive);
        secondSyrupHiveLayout = (TextInputLayout) findViewById(R.id.sugarsyrup2_sugarsyruphive_layout);
        secondSugarAmountEdit = (EditText) findViewById(R.id.sugarsyrup2_sugar);
        secondSugarAmountLayout = (TextInputLayout) findViewById(R.id.sugarsyrup2_sugar_layout);
        secondWaterAmountEdit = (EditText) findViewById(R.id.sugarsyrup2_water);
        secondWaterAmountLayout = (TextInputLayout) findViewById(R.id.sugarsyrup2_water_layout);
        secondCalculateButton = (Button) findViewById(R.id.sugarsyrup2_calculate);
        secondCalculateButton.setOnClickListener(view -> calculateSecondSyrup(view));

        // Sets hints and picks selectedDensities; it must come after every view above is bound,
        // since updateLabels writes to them.
        updateLabels();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sugarsyrup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.action_share)
        {
            shareApp();
            return true;
        }
        // This activity implements the dialog's listener interface, and onMeasurementSystemSet
        // refreshes the labels and densities. A failure to show the dialog is only logged, and the
        // item still counts as handled.
        if (itemId == R.id.action_measurement_system)
        {
            try
            {
                MeasurementSystemDialogFragment frag = new MeasurementSystemDialogFragment();
                frag.show(getSupportFragmentManager(), "MeasurementSystemDialogFragment");
            }
            catch (Exception err)
            {
                Log.e("SugarSyrupActivity", err.toString());
            }
            return true;
        }
        if (itemId == R.id.action_tip)
        {
            showTip();
            return true;
        }
        // The toolbar's up arrow, enabled in onCreate, closes this screen.
        if (itemId == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Multiplies hives by sugar per hive, writes the product into the total field and then clicks
     * the calculate button, so calculateSugarAndWater runs on that total. For example, 6 hives at
     * 2.5 per hive give 15, which the next step splits into sugar and water.
     */
    private void calculateTotal(View view)
    {
        // Only emptiness is checked here. Text that does not parse, such as "2.5" hives, is caught
        // below and ends the calculation with an error message.
        if (TextUtils.isEmpty(hivesEdit.getText().toString()) || TextUtils.isEmpty(sugarHiveEdit.getText().toString()))
        {
            Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
            return;
        }

        KeyboardUtils.hideKeyboard(this);

        int hives = 0;
        double amountSugarPerHive = 0;
        try
        {
            hives = Integer.parseInt(hivesEdit.getText().toString());
            amountSugarPerHive = Double.parseDouble(sugarHiveEdit.getText().toString());
        }
        catch (Exception err)
        {
            Log.e("SugarSyrupActivity", err.toString());
            Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
            return;
        }

        double totalSugar = hives * amountSugarPerHive;
        try
        {
            // The text must be written before the click, because the chained step reads the total
            // back from this field. That step parses it with Double.parseDouble, so it ends with
            // the error toast whenever the formatted text is not in a form that method accepts.
            sugarTotalEdit.setText(DecimalFormatter.format(totalSugar));
            calculateButton.callOnClick();
        }
        catch (Exception err)
        {
            Log.e("SugarSyrupActivity", err.toString());
        }
    }

    /**
     * Turns the total field into sugar and water amounts. The spinner position selects both the
     * ratio title, split at the colon into a sugar part and a water part, and the matching
     * density. Each amount is its part times the total divided by the density: with title "1:1" at
     * position 0 and the primary factors, a total of 8 gives 1 × 8 / 1.6 = 5 for sugar and 5 for
     * water.
     */
    private void calculateSugarAndWater(View view)
    {
        if (TextUtils.isEmpty(sugarTotalEdit.getText().toString()))
        {
            Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
            return;
        }

        KeyboardUtils.hideKeyboard(this);

        int sugarRatio = 0;
        int waterRatio = 0;
        double density = 0;
        double sugarTotal = 0;
        try
        {
            // A title without a colon, or with non-integer parts, throws here and is reported by
            // the catch below.
            String[] parts = ratioTitles[sugarRatioSpinner.getSelectedItemPosition()].split(":");
            sugarRatio = Integer.parseInt(parts[0]);
            waterRatio = Integer.parseInt(parts[1]);
            density = selectedDensities[sugarRatioSpinner.getSelectedItemPosition()];
            sugarTotal = Double.parseDouble(sugarTotalEdit.getText().toString());
        }
        catch (Exception err)
        {
            Log.e("SugarSyrupActivity", err.toString());
            Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
            return;
        }

        double amountSugar = sugarRatio * sugarTotal / density;
        double amountWater = waterRatio * sugarTotal / density; 
        try
        {
            sugarAmountEdit.setText(DecimalFormatter.format(amountSugar));
            waterAmountEdit.setText(DecimalFormatter.format(amountWater));  
        }
        catch (Exception err)
        {
            Log.e("SugarSyrupActivity", err.toString());
        }
    }

    /**
     * Works from sugar per hive rather than from a total. Sugar total is hives times sugar per
     * hive. Syrup total and syrup per hive scale the sugar by density over the sugar part. Water
     * is the water part times syrup total over density, which reduces to water part times sugar
     * total over sugar part. With 4 hives, 2.5 per hive, title "2:1" and density 3.8: sugar 10,
     * syrup 10 × 3.8 / 2 = 19, per hive 4.75, water 1 × 19 / 3.8 = 5.
     */
    private void calculateSecondSyrup(View view)
    {
        if (TextUtils.isEmpty(secondHivesEdit.getText().toString()) || TextUtils.isEmpty(secondSugarHiveEdit.getText().toString()))
        {
            Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
            return;
        }

        KeyboardUtils.hideKeyboard(this);

        int hives = 0;
        double amountSugarPerHive = 0;
        int sugarRatio = 0;
        int waterRatio = 0;
        double density = 0;
        try
        {
            hives = Integer.parseInt(secondHivesEdit.getText().toString());
            amountSugarPerHive = Double.parseDouble(secondSugarHiveEdit.getText().toString());
            String[] parts = ratioTitles[secondRatioSpinner.getSelectedItemPosition()].split(":");
            sugarRatio = Integer.parseInt(parts[0]);
            waterRatio = Integer.parseInt(parts[1]);
            density = selectedDensities[secondRatioSpinner.getSelectedItemPosition()];
        }
        catch (Exception err)
        {
            Log.e("SugarSyrupActivity", err.toString());
            Toast.makeText(this, getString(R.string.apiary_error), Toast.LENGTH_SHORT).show();
            return;
        }

        double totalSugar = hives * amountSugarPerHive;
        double syrupTotal = totalSugar * density / sugarRatio;
        double syrupPerHive = amountSugarPerHive * density / sugarRatio;
        double amountWater = waterRatio * syrupTotal / density;
        try
        {
            // The sugar field receives the plain sugar total, not a ratio-scaled amount.
            secondTotalEdit.setText(DecimalFormatter.format(syrupTotal));
            secondSyrupHiveEdit.setText(DecimalFormatter.format(syrupPerHive));
            secondSugarAmountEdit.setText(DecimalFormatter.format(totalSugar));
            secondWaterAmountEdit.setText(DecimalFormatter.format(amountWater));
        }
        catch (Exception err)
        {
            Log.e("SugarSyrupActivity", err.toString());
        }
    }

    /**
     * Looks up the stored measurement system in measurementValues and uses that index for every
     * hint, the ratio info text and the density choice. The stored value must be one of
     * measurementValues: otherwise indexOf returns -1, and reading a title array at -1 throws an
     * ArrayIndexOutOfBoundsException that nothing here catches.
     */
    private void updateLabels()
    {
        String measure = preferences.getMeasurementSystem();
        int index = Arrays.asList(measurementValues).indexOf(measure);

        // Per-hive, total and water fields take volume titles; the sugar results and the second
        // tab's sugar per hive take mass titles.
        sugarHiveLayout.setHint(volumeTitles[index]);
        sugarTotalLayout.setHint(volumeTitles[index]);
        sugarAmountLayout.setHint(massTitles[index]);
        waterAmountLayout.setHint(volumeTitles[index]);
        sugarRatioInfoView.setText(ratioInfoTitles[index]);

        secondSugarHiveLayout.setHint(massTitles[index]);
        secondRatioInfoView.setText(ratioInfoTitles[index]);
        secondTotalLayout.setHint(volumeTitles[index]);
        secondSyrupHiveLayout.setHint(volumeTitles[index]);
        secondSugarAmountLayout.setHint(massTitles[index]);
        secondWaterAmountLayout.setHint(volumeTitles[index]);

        // the first measurement system uses the primary factors, every other one the secondary
        if (index == 0)
        {
            // A copy is taken, so later writes to selectedDensities never change the source
            // arrays.
            selectedDensities = Arrays.copyOf(primaryDensities, primaryDensities.length);
        }
        else
        {
            selectedDensities = Arrays.copyOf(secondaryDensities, secondaryDensities.length);
        }
    }

    /**
     * ShareSheet receives these values only as fragment arguments, under the keys subject, text
     * and address.
     */
    private void shareApp()
    {
        String subject = getString(R.string.help_sugar_syrup);
        String text = getString(R.string.sugar_syrup_tip);
        String address = getString(R.string.about_share_googleplay) + ". " + getString(R.string.about_share_googleplay_url);

        ShareSheet sheet = new ShareSheet();

        Bundle bundle = new Bundle();
        bundle.putString("subject", subject);
        bundle.putString("text", text);
        bundle.putString("address", address);
        sheet.setArguments(bundle);

        sheet.show(getSupportFragmentManager(), "ShareBottomSheet");
    }

    /**
     * Shows the same tip text that shareApp sends, in a dialog built from dialog_tip.
     */
    private void showTip()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help_sugar_syrup);
        builder.setIcon(R.drawable.ic_feeding);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because setView hands the view to the dialog, which supplies its
        // own container.
        View dialogView = inflater.inflate(R.layout.dialog_tip, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.tip_textView);
        textView.setText(getString(R.string.sugar_syrup_tip));
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.button_ok, (dialog, id) -> dialog.dismiss());

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Called through the dialog listener interface; it refreshes hints and densities but leaves
     * results already in the fields as they were.
     */
    @Override
    public void onMeasurementSystemSet()
    {
        updateLabels();
    }
}
