package com.garnolio.pndplus3.mission;

import android.content.Context;
import android.support.v4.app.LoaderManager;

// common interface of the mission page views
public interface MissionPageViewWrapper {
	/**
	 * Both hosts call setLoaderManager and registerMissionListener before initView.
	 */
	public void setLoaderManager(final LoaderManager manager);
	public void registerMissionListener(MissionPageViewHolderDelegate delegate);
	public void unregisterMissionListener();
	public void initView(Context context);
}
