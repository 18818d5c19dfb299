/*
 * Base layout for the mission pages: it holds the injected system services, the loader manager and
 * the listener that receives mission events. initView only fills the @Inject fields, so subclasses
 * call super.initView first and then build their views. setLoaderManager must be called before
 * initView, because the list subclass starts its loader inside initView. Until a listener is
 * registered, events go to a do-nothing listener; after unregisterMissionListener the field is
 * null.
 */
package com.garnolio.pndplus3.mission.pageview;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.LoaderManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.garnolio.pndplus3.mission.MissionPageViewHolderDelegate;
import com.garnolio.pndplus3.mission.MissionPageViewWrapper;
import com.garnolio.pndplus3.mission.nodes.AbsMission;

import roboguice.RoboGuice;

/*
 * responsibility:
 * 	- maintain the generic common functions for different mission related views
 *  - handle each view's action 
 */
public abstract class AbsMissionPageView extends RelativeLayout implements MissionPageViewWrapper {
    public static final String TAG = "MissionPageView";
    
    @Inject NotificationManager mNotificationManager;
    @Inject WindowManager mWindowManager;	
	@Inject LayoutInflater mLayoutInflater = null;
	@Inject SharedPreferences mSharedPreferences = null;
	/**
	 * Not injected. It stays null until setLoaderManager supplies it.
	 */
	LoaderManager mLoaderManager = null;
		
	public AbsMissionPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AbsMissionPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbsMissionPageView(Context context) {
		super(context);
	}
	
	//initial all the UI, treat this as 'onCreate()'
	@Override
	public void initView(Context context){
		// The @Inject fields above are null until this call fills them, so no code may use them
		// before initView runs.
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);
	}
	
	//call setLoaderManager() before calling initView()
	@Override
	public void setLoaderManager(LoaderManager lmgr) {
		mLoaderManager = lmgr;
	}
	
	/**
	 * The default does nothing, so a click that arrives before registerMissionListener is dropped
	 * instead of throwing.
	 */
	protected MissionPageViewHolderDelegate mMissionPageViewHolderDelegate = new MissionPageViewHolderDelegate() {		
		@Override
		public void onQueryPetViewer(String panel_url) {	}
		
		@Override
		public void onPetThumbnailCacheNotAvailable() { }
		
		@Override
		public void onClickMission(long mission_id) { }
		
		@Override
		public void onShowMissionOverlay(AbsMission mission) {	}		
	};
	
	//implements MissionPageViewWrapper.registerMissionListener
	@Override
	public void registerMissionListener(
			MissionPageViewHolderDelegate missionListener) {
		mMissionPageViewHolderDelegate = missionListener;
	}
	
	//implements MissionPageViewWrapper.unregisterMissionListener
	@Override
	public void unregisterMissionListener() {
		// This sets the field to null, not back to the do-nothing default, so callers such as
		// onItemClick must check for null first.
		mMissionPageViewHolderDelegate = null;		
	}
}
