/*
 * Declares an empty public class with no fields or methods.
 */
package de.quavanex.app.frontend.components;

public class PriceFormatter {

}
