// Stand-in for the FlycoTabLayout library (com.flyco.tablayout): only the members this app calls.
package com.flyco.tablayout.listener;

/**
 * Told when a tab is tapped: onTabSelect when it becomes the current tab, onTabReselect when it
 * already was.
 */
public interface OnTabSelectListener {

    void onTabSelect(int position);

    void onTabReselect(int position);
}
