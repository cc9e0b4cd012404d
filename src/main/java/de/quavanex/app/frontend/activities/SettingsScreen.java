/*
 * Binds a SeekBar and a Spinner to two SharedPreferences ints. onCreate reads the stored values,
 * or the defaults, and positions the widgets before attaching listeners. Each listener converts
 * the widget position back and writes it at once.
 */
package de.quavanex.app.frontend.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.quavanex.app.R;
import de.quavanex.app.backend.FluidSettings;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.frontend.fragments.UIMapFragmentSingular;

/**
 * Edits the default search radius (metres) and the default fuel type. Both are stored as ints
 * under the FluidSettings keys as soon as they change.
 */
public class SettingsScreen extends Activity implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

    private static final int DEFAULT_RADIUS = 2000;
    private static final int DEFAULT_FUEL_TYPE = PetrolStation.E10;
    /**
     * Width of one SeekBar step in metres; progress and radius convert through it in both
     * directions.
     */
    private static final int RADIUS_STEP = 500;
    /**
     * Fuel type for each position of R.array.fueltypes_array: E5, E10, Diesel.
     */
    private static final int[] FUEL_TYPES = {PetrolStation.E5, PetrolStation.E10, PetrolStation.DIESEL};

    private SharedPreferences prefs;
    private TextView radiusValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Bar progress counts steps of 500 m from the minimum radius, e.g. progress 3 is 2000 m.
        radiusValue = (TextView) findViewById(R.id.as_radius_value);
        SeekBar radiusBar = (SeekBar) findViewById(R.id.as_radius_seekbar);
        int radius = prefs.getInt(FluidSettings.RADIUS, DEFAULT_RADIUS);
        // One step per 500 m between the map fragment's minimum and maximum radius.
        radiusBar.setMax((UIMapFragmentSingular.MAX_RADIUS - UIMapFragmentSingular.MIN_RADIUS) / RADIUS_STEP);
        // Integer division drops any remainder, so a stored radius off the 500 m grid puts the bar
        // on the step below it.
        radiusBar.setProgress((radius - UIMapFragmentSingular.MIN_RADIUS) / RADIUS_STEP);
        // Shows the stored radius itself, which can differ from the value the bar position stands
        // for.
        showRadius(radius);
        // Attached after setProgress, so the initial positioning does not write the radius back.
        radiusBar.setOnSeekBarChangeListener(this);

        Spinner fuelTypeSpinner = (Spinner) findViewById(R.id.as_fuel_type_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.fueltypes_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fuelTypeSpinner.setAdapter(adapter);
        // If the stored type is not in FUEL_TYPES, no selection is made and the spinner keeps its
        // first entry.
        int fuelType = prefs.getInt(FluidSettings.FUEL_TYPE, DEFAULT_FUEL_TYPE);
        for (int i = 0; i < FUEL_TYPES.length; i++) {
            if (FUEL_TYPES[i] == fuelType) fuelTypeSpinner.setSelection(i);
        }
        fuelTypeSpinner.setOnItemSelectedListener(this);
    }

    private void showRadius(int radius) {
        radiusValue.setText(getString(R.string.settings_radius_value, radius));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Inverse of the mapping in onCreate: progress 4 gives MIN_RADIUS + 2000.
        int radius = UIMapFragmentSingular.MIN_RADIUS + progress * RADIUS_STEP;
        showRadius(radius);
        // Saved on every change, dragging included; apply writes asynchronously.
        prefs.edit().putInt(FluidSettings.RADIUS, radius).apply();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // pos indexes FUEL_TYPES directly, so the array resource must list exactly these three
        // entries in this order.
        prefs.edit().putInt(FluidSettings.FUEL_TYPE, FUEL_TYPES[pos]).apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
