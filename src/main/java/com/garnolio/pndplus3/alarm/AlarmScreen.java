/*
 * Shows a full-screen alarm for one event. The intent supplies the event time, title and
 * thumbnail, and onCreate displays them. onResume starts a repeating vibration and, if enabled,
 * music on the alarm stream. The vibration loop reposts itself every four seconds until two
 * minutes after the event time. onPause cancels the vibration, releases the player and, once the
 * loop has reposted, finishes the activity. The launch button opens the chosen game when a network
 * is active; otherwise a dialog stores a connection choice, tries to enable that connection and
 * then launches.
 */
package com.garnolio.pndplus3.alarm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_alarm_screen)
public class AlarmScreen extends RoboActivity {
	/**
	 * Dialog id passed to showDialog by the launch button and matched in onCreateDialog.
	 */
	protected static final int DIALOG_CONNECTION = 90865424;
	/**
	 * AlarmScreenWorker copies its message bundle into the intent, so it uses these same keys.
	 */
	public static final String EXTRA_EVENT_TIME = "event_time";
	public static final String EXTRA_EVENT_TITLE = "event_title";
	public static final String EXTRA_EVENT_THUMBNAIL = "event_thumbnail";
	private static final String TAG = "AlarmActivity";
	
	@InjectView(R.id.event_title) TextView event_title;
	@InjectView(R.id.event_thumbnail) NetworkImageView event_thumbnail;
	@InjectView(R.id.exitBtn) Button exitBtn;
	@InjectView(R.id.goPadBtn) Button goPadBtn;
	@InjectResource(R.array.pref_game_to_enter_entries) String[] pref_game_to_enter_entries;
	@InjectResource(R.string.alarm_pad_not_install) String alarm_pad_not_install;
	@InjectResource(R.array.pref_game_to_enter_values) String[] pref_game_to_enter_values;
	@Inject Vibrator vibrator;
	@Inject WifiManager mWifiManager;
	Handler mHandler = new Handler();
	@Inject ConnectivityManager mConnectivityManager;
	@Inject SharedPreferences mSharedPreferences;
	@Inject AudioManager mAudioManager;
	private PowerManager.WakeLock wl;
	/**
	 * Stays true until the vibration loop first reposts itself, and while it is true onPause does
	 * not finish the activity.
	 */
	private boolean fakePause = true;
	/**
	 * Stays -1 when the extra is missing, so the 30-second check in onResume compares now with
	 * 29999 ms after the epoch and never starts vibrating.
	 */
	long event_start_time = -1;
	/**
	 * Created in onResume only when music is enabled, and released and set back to null in
	 * onPause.
	 */
	private MediaPlayer mPlay = null;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// FLAG_KEEP_SCREEN_ON set here is later cleared by the vibration loop once the two-minute
		// window has passed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		event_start_time = getIntent().getLongExtra(EXTRA_EVENT_TIME, -1);
		Log.v(TAG, "event_start_time: " + event_start_time);
		event_title.setText(getIntent().getStringExtra(EXTRA_EVENT_TITLE));
		String thumbnail_url = getIntent().getStringExtra(EXTRA_EVENT_THUMBNAIL);
		if(thumbnail_url != null) {
			// The value "stamina" selects the bundled heart drawable. Any other value is loaded as
			// a URL through Volley's image loader, with the launcher shadow as the default image.
			if(thumbnail_url.equals("stamina"))
				event_thumbnail.setBackgroundResource(R.drawable.gem_heart);
			else {
				event_thumbnail.setImageUrl(thumbnail_url, VolleySingleton.getInstance(AlarmScreen.this).getImageLoader());
				event_thumbnail.setDefaultImageResId(R.drawable.ic_launcher_shadow);
			}
		}
		else {
			event_thumbnail.setBackgroundResource(R.drawable.ic_launcher_shadow);
		}
		exitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		goPadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// A non-null active network skips the dialog, whether or not it is connected.
					// With no active network, the user picks a connection to enable.
					NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
					if (info != null)
						launchPuzzleAndDragons();
					else
						showDialog(DIALOG_CONNECTION, null);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONNECTION:
			// The checked item is the stored choice, and -1 leaves none checked. Each tap saves
			// the index at once, so the positive button reads the choice back from preferences.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.alarm_dialog_connection_title)
					.setSingleChoiceItems(
							R.array.alarm_dialog_connection_choice,
							mSharedPreferences.getInt("PREF_CONNECTION_TO_LAUNCH_PAD",-1),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mSharedPreferences.edit().putInt("PREF_CONNECTION_TO_LAUNCH_PAD", which)
											.commit();
								}
							})
					.setPositiveButton(R.string.alarm_dialog_connection_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									int connectionChoice = mSharedPreferences
											.getInt("PREF_CONNECTION_TO_LAUNCH_PAD", -1);
									Log.v(TAG, "connectionChoice: " + connectionChoice);
									try {
										// 0 enables mobile data and 1 enables Wi-Fi. Any other
										// value, including -1, launches without enabling anything.
										// The game is launched even when enabling fails.
										switch (connectionChoice) {
										case 0:
											setMobileDataEnabled(AlarmScreen.this, true);
											break;
										case 1:
											mWifiManager.setWifiEnabled(true);
											break;
										default:
											break;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									launchPuzzleAndDragons();
								}
							}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Launches the stored game package. When none is stored, it tries the packages in
	 * pref_game_to_enter_values in order, saves and launches the first installed one, and shows a
	 * toast if none is found. Each successful launch finishes this activity.
	 */
	private void launchPuzzleAndDragons() {
		String packagename = mSharedPreferences.getString("game_to_enter",null);
		if(packagename == null) {
			//Trying to detect available Puzzle&Dragons
			for (String pkg :pref_game_to_enter_values) {
				if(MainDrawer.isPackageExisted(AlarmScreen.this, pkg)) {
					mSharedPreferences.edit().putString("game_to_enter",pkg).commit();
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
							pkg);
					// NEW_TASK is added only on this first-detection path, not when launching a
					// stored package.
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launchIntent);
					finish();
					return;
				}
			}
			Toast.makeText(AlarmScreen.this, alarm_pad_not_install, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packagename);
			startActivity(launchIntent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			// The chosen game could not be launched: open the main screen and tell which one is missing
			Intent mainIntent = new Intent(this, MainDrawer.class);
			startActivity(mainIntent);
			// Only the first two package values are compared, and a match puts the display entry
			// at the same index into the toast.
			for (int i = 0; i < 2; i++) {
				if (pref_game_to_enter_values[i].equals(packagename)) {
					Toast.makeText(this, String.format(getString(R.string.alarm_pad_not_found), pref_game_to_enter_entries[i]), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reads the connectivity manager's private mService field by reflection and invokes its
	 * setMobileDataEnabled method. Any missing class, field or method reaches the dialog handler
	 * as one of the declared exceptions.
	 */
	private void setMobileDataEnabled(Context context, boolean enabled)
			throws ClassNotFoundException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		final Field iConnectivityManagerField = Class.forName(mConnectivityManager.getClass().getName()).getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);
		final Object iConnectivityManager = iConnectivityManagerField.get(mConnectivityManager);
		final Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
		setMobileDataEnabledMethod.setAccessible(true);
		setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
		if (wl != null) {
			try {
				wl.release();
			} catch (Throwable th) {
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		Date now = new Date();
		Log.v(TAG, "event_start_time: " + event_start_time);
		// Vibration starts only within 30 seconds after the event time. For example, resuming 45 s
		// after the event skips it, while resuming 10 s after starts the loop.
		if(now.getTime() < event_start_time + 30000)
			mHandler.post(vibrateRunnable);
		if(mSharedPreferences.getBoolean("enable_music", false)) {
			try {
				// Any failure to parse the stored URI or to prepare or play it is caught and
				// logged, and the alarm continues without sound.
				Uri audioUri = Uri.parse(mSharedPreferences.getString("alarm_music_uri", null));
				Log.v(TAG, "audioUri: " + audioUri);
				if(audioUri != null) {
					mPlay = new MediaPlayer();
					mPlay.setAudioStreamType(AudioManager.STREAM_ALARM);
					mPlay.setDataSource(AlarmScreen.this, audioUri);
					mPlay.prepare();
					mPlay.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Each run vibrates for 3 s unless the ringer is silent or long vibration is turned off,
	 * giving pulses of about 3 s on and 1 s off. Reposting marks the pause as real. After two
	 * minutes, the loop stops and the screen-on flag is dropped so the display can time out.
	 */
	Runnable vibrateRunnable = new Runnable() {
        public void run() {
        	if((mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) && mSharedPreferences.getBoolean("enable_long_vibrate", true)) 
        		vibrator.vibrate(3000);
        	Date now = new Date();
        	if(now.getTime() < event_start_time + 120000) {
        		mHandler.postDelayed(vibrateRunnable, 4000);
        		fakePause = false;
        	} else {
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
        }
    };
	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause fake: " + fakePause);
		// Removes the pending pulse and stops the one in progress. The player is released even
		// when its track has already finished.
		mHandler.removeCallbacks(vibrateRunnable);
		vibrator.cancel();
		if (mPlay != null) {
			try {
				mPlay.stop();
				mPlay.release();
				mPlay = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The activity finishes only after the loop has reposted, so leaving a ringing alarm
		// dismisses it, while a pause before that keeps it open.
		if (!fakePause)
			finish();
	}

}
