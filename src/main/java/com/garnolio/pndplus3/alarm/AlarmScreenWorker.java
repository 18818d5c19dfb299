/*
 * Receives alarm messages whose obj is a Bundle of AlarmScreen extras and chooses how to present
 * them. Three conditions must hold for an overlay: overlays are enabled, the screen is on, and a
 * configured game process is in the foreground. In that case it shows a long custom toast with the
 * event title and thumbnail near the top of the screen. Otherwise it starts AlarmScreen in a new
 * task with the same bundle. The foreground process is the first one of foreground importance that
 * hosts no running service.
 */
package com.garnolio.pndplus3.alarm;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.IWorker;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;

import java.util.Iterator;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

public class AlarmScreenWorker implements IWorker{
	BackgroundController mController;
	@InjectResource(R.array.pref_game_to_enter_values) String[] pref_game_to_enter_values;
	@Inject ActivityManager mActivityManager;
	@Inject PowerManager mPowerManager;
	@Inject SharedPreferences mSharedPreferences;
	@Inject WindowManager mWindowManager;
	private static final String TAG = "AlarmScreenController";
	
	/**
	 * Members are injected using the controller as context. Views are skipped because the worker
	 * has none.
	 */
	public AlarmScreenWorker(final BackgroundController context) {
		super();
		mController = context;
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);
	}
	@Override
	public void handleMessage(Message msg) {
		// Code to trigger AlarmScreen or display overlay image
		if (mSharedPreferences.getBoolean("enable_overlay_when_game_on_foreground", true) 
				&& mPowerManager.isScreenOn() 
				&& isPadOnForeground()) {
			// msg.obj must be a Bundle; any other type throws a ClassCastException here.
			String event_title = ((Bundle) msg.obj).getString(AlarmScreen.EXTRA_EVENT_TITLE);
			
			LayoutInflater inflater = LayoutInflater.from(mController);
			View layout = inflater.inflate(R.layout.toast_ingame_alarm, null);
			TextView text = (TextView)layout.findViewById(R.id.toastText);
			text.setText(event_title);
			NetworkImageView event_thumbnail = (NetworkImageView) layout.findViewById(R.id.toastImage);
			String thumbnail_url = ((Bundle) msg.obj).getString(AlarmScreen.EXTRA_EVENT_THUMBNAIL);
			// Same thumbnail rule as AlarmScreen, except that the fallback is the launcher icon
			// and no default image is set for URL loads.
			if(thumbnail_url != null) {
				if(thumbnail_url.equals("stamina"))
					event_thumbnail.setBackgroundResource(R.drawable.gem_heart);
				else {
					event_thumbnail.setImageUrl(thumbnail_url, VolleySingleton.getInstance(mController).getImageLoader());
				}
			}
			else {
				event_thumbnail.setBackgroundResource(R.drawable.ic_launcher);
			}
			 
			Toast toast = new Toast(mController);
			toast.setView(layout);
			Display display = mWindowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// The toast is centred at the top and offset by a fifth of the display height, for
			// example 384 px on a display 1920 px tall.
			toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP,
					0, size.y/5);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			Intent i_alarm = new Intent(mController,AlarmScreen.class);
			i_alarm.putExtras((Bundle) msg.obj);		
			// The activity is started from the controller context rather than from an activity, in
			// a new task.
			i_alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mController.startActivity(i_alarm);	
		}
	}
	/**
	 * Compares the foreground process name with the configured game packages. Any exception ends
	 * the check with false, so the full alarm screen is shown instead.
	 */
	private boolean isPadOnForeground() {
		try {
			String packagename = getForegroundApp(mActivityManager).processName;
			for(String pkg : pref_game_to_enter_values) {
				if(packagename.equals(pkg))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Returns the first process in list order that has foreground importance and hosts no running
	 * service, or null when none qualifies.
	 */
	@SuppressWarnings("deprecation")
	public static ActivityManager.RunningAppProcessInfo getForegroundApp(
			ActivityManager activityManager) {
		ActivityManager.RunningAppProcessInfo ret = null;
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> itr = list.iterator();
		while (itr.hasNext()) {
			ActivityManager.RunningAppProcessInfo rapi = itr.next();
			if (rapi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (!isRunningService(activityManager,rapi.processName)) {
					ret = rapi;
					break;
				}
			}
		}
		return ret;
	}
	@SuppressWarnings("deprecation")
	private static boolean isRunningService(ActivityManager activityManager,String processname) {
		// Null or empty names count as hosting no service.
		if (processname == null || processname.isEmpty())
			return false;
		// Scans up to 9999 running services for one whose process name matches.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(9999);
		Iterator<ActivityManager.RunningServiceInfo> itr = serviceList.iterator();
		while (itr.hasNext()) {
			ActivityManager.RunningServiceInfo service = itr.next();
			if (service.process.equals(processname))
				return true;
		}
		return false;
	}

}
