package com.garnolio.pndplus3;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface IBaseFragment {

	/**
	 * True when the fragment supplies a drop-down for sub-navigation.
	 */
	boolean isSubNavigationAvailable();

	/**
	 * Array resource for the drop-down; BaseFragment treats -1 as none.
	 */
	int getSubNavigationDropDownArrayResId();

	/**
	 * Called when an item in the drop down list is selected
	 */
	boolean onNavigationItemSelected(int itemPosition, long itemId);
	
	/**
	 * The implementation shall hide and disable the menu items which irrelevant when the drawer is open
	 */
	void onPrepareOptionsMenu(Menu menu, boolean drawerOpen);

	/**
	 * Called when an item in the option menu (action bar) is selected
	 */
	boolean onOptionsItemSelected(MenuItem item);

	void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
}
