/*
 * Serves as the common base for the app's Roboguice fragments. It supplies default no-op handlers
 * for the drawer-aware menu hook and drop-down navigation, shortcuts to the hosting activity, and
 * activity starts and finishes with transitions suppressed. It also sets up pull-to-refresh, with
 * this fragment as the listener. Subclasses must supply the drop-down array resource id and the
 * refresh callback. Every helper goes through getActivity(), so call them only while the fragment
 * is attached.
 */
package com.garnolio.pndplus3;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import roboguice.fragment.RoboFragment;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseFragment extends RoboFragment implements
		ActionBar.OnNavigationListener, IBaseFragment, OnRefreshListener {
	protected PullToRefreshLayout mPullToRefreshLayout = null;
	
	public abstract int getSubNavigationDropDownArrayResId();

	public boolean isSubNavigationAvailable() {
		// -1 is the sentinel for no sub-navigation, so a subclass returning -1 gets false and any
		// other id gets true.
		return getSubNavigationDropDownArrayResId() != -1;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen) {
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false reports the selection as not handled.
		return false;
	}
	
	protected ContentResolver getContentResolver() {
		return getActivity().getContentResolver();
	}
	
	protected Context getContext() {
		return getActivity();
	}

	public void startSlientActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().startActivity(intent);
		// The no-animation flag covers the new activity, and overridePendingTransition(0, 0) right
		// after the start suppresses the remaining transition.
		getActivity().overridePendingTransition(0, 0);
	}
	
	public void startSlientActivityForResult(Intent intent, int request_code) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().startActivityForResult(intent, request_code);
		getActivity().overridePendingTransition(0, 0);
	}
	
	public void finishSliently() {
		getActivity().finish();
		// This must come right after finish() so the closing transition is also suppressed.
		getActivity().overridePendingTransition(0, 0);
	}
	
	protected void setPullToRefreshForChildren(int ... ids) {
		// Each call replaces the stored layout, which the library inserts into the fragment's root
		// view. getView() must already be non-null and a ViewGroup, so call this after the view is
		// created.
		mPullToRefreshLayout = new PullToRefreshLayout(getContext());
		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto((ViewGroup) getView())
				.theseChildrenArePullable(ids)
				.listener(this).setup(mPullToRefreshLayout);
	}
	
	protected void setPullToRefreshForChildren(View ... views) {
		mPullToRefreshLayout = new PullToRefreshLayout(getContext());
		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto((ViewGroup) getView())
				.theseChildrenArePullable(views)
				.listener(this).setup(mPullToRefreshLayout);
	}
	
	protected void setPullToRefreshForAllChildren() {
		mPullToRefreshLayout = new PullToRefreshLayout(getContext());
		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto((ViewGroup) getView())
				.allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);
	}

}
