/*
 * Callbacks that Manager sends to every registered listener for refreshes, swipes and tab changes.
 */
package com.pelvanex.usibus.core;

public interface TabEventListener {
	public void refresh();
	public void swipeRight();
	public void swipeLeft();
	public void tabBecameActive(String tab);
}
