/*
 * Displays the complaint form and titles the screen with the name of the station passed in the
 * intent.
 */
package de.quavanex.app.frontend.activities;

import android.app.Activity;
import android.os.Bundle;

import de.quavanex.app.R;
import de.quavanex.app.backend.PetrolStation.PetrolStation;

/**
 * Shows the complaint form for the station passed as "args_station".
 */
public class ComplaintsActivity extends Activity {

    public static final String ARGS_STATION = "args_station";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaints);

        // The starting intent must carry a PetrolStation under ARGS_STATION; without it station is
        // null and the next line throws.
        PetrolStation station = (PetrolStation) getIntent().getSerializableExtra(ARGS_STATION);
        setTitle(station.getFormattedName());
    }
}
