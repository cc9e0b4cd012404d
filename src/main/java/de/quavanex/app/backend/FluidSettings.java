/*
 * Holds the two string keys under which the default radius and fuel type settings are stored.
 */
package de.quavanex.app.backend;

public class FluidSettings {

    public static final String RADIUS = "settings_default_radius";
    public static final String FUEL_TYPE = "settings_fuel_type";

}
