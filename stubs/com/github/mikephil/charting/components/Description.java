// Stand-in for MPAndroidChart (com.github.mikephil.charting): only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * The description corner of a chart. The app only switches it off; it carries no text.
 */
public class Description extends ComponentBase {
}
