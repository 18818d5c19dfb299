/*
 * Works out when a stamina counter that gains one point every 300 seconds will reach a target
 * value, saves that countdown in shared preferences and schedules an alarm screen and a
 * notification with AlarmManager. The user sets current and target values with press-and-hold
 * buttons and sets the seconds already spent toward the next point with a seek bar; each text
 * change recomputes the predicted time through getExpectationTime. The apply button saves
 * everything and turns on the activation switch, and the preference listener then locks the inputs
 * and calls resetAlarm. While the screen is visible, a 200 ms handler loop keeps the seek bar and
 * current value in step with the saved reference time. The static methods read the same keys
 * through the default preferences, so a caller needs only a Context.
 */
package com.garnolio.pndplus3.stamina;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.widget.TriToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.activity.RoboPreferenceActivity;
import roboguice.inject.InjectResource;

public class StaminaCounterToolbox extends RoboPreferenceActivity
							implements SharedPreferences.OnSharedPreferenceChangeListener,
									   TextWatcher, 
									   RadioGroup.OnCheckedChangeListener, 
									   View.OnTouchListener
{
	protected static final String TAG = "StaminaCounterSetting";
	
	/**
	 * Saved countdown state: the value at the reference instant, the target value, and the epoch
	 * time in milliseconds when the last point was gained, from which elapsed points are derived.
	 */
	protected static final String  CURRENT_STAMINA = "CURRENT_STAMINA",
								   TARGET_STAMINA = "TARGET_STAMINA",
								   TIME_JUST_ADD_ONE_STAMINA = "TIME_JUST_ADD_ONE_STAMINA";

	/**
	 * EXPECTATION_TIME holds the epoch milliseconds when the target is reached. The mode key holds
	 * the toggle state: resetAlarm schedules the alarm screen only for 2, the notification for 1
	 * or 2, and nothing for any other value.
	 */
	public static final String PREF_STAMINA_ALARM_ACTIVATED = "stamina_alarm",
							   PREF_STAMINA_ALARM_MODE = "stamina_alarm_mode",
							   EXPECTATION_TIME = "EXPECTATION_TIME";

	/**
	 * Request code for the alarm-screen PendingIntent, also sent as the notification id.
	 */
	private static final int REQUEST_CODE = 683567;
	
	/**
	 * Cleared while the seek bar is being dragged, so the update loop does not move the thumb
	 * under the user's finger.
	 */
	boolean  bTimerAllowUpdateTime = true;
	
	@InjectResource(R.string.expectation_stamina) String expectation_stamina;
	@InjectResource(R.string.expectation_stamina_reach_time) String expectation_stamina_reach_time;
	@InjectResource(R.string.expectation_target_too_large) String expectation_target_too_large;
	@InjectResource(R.string.expectation_stamina_counter_initial) String expectation_stamina_counter_initial;
	@InjectResource(R.string.expectation_stamina_alarm_screen) String expectation_stamina_alarm_screen;
	@InjectResource(R.string.expectation_stamina_reach_time_notification) String expectation_stamina_reach_time_notification;
	@InjectResource(R.array.expectation_stamina_counter_mode_hints) String[] expectation_stamina_counter_mode_hints;
	@InjectResource(R.string.warning_noisy_stamina) String warning_noisy_stamina;
	
	@Inject SharedPreferences mSharedPreferences;
	
	TextView hintText;
	SeekBar stamina_offset_seek_bar;
	TextView stamina_current, stamina_target, stamina_offset, stamina_expectation_time;
	ImageView stamina_current_minus, stamina_current_plus, stamina_target_minus, stamina_target_plus;
	Button update_stamina_status;
	SwitchPreference pref_stamin_alarm_activated;
	TextView mode_hint;
	TriToggleButton toggle_alarm_state_btn;
	
	ViewFlipper seg_flipper;
	SegmentedRadioGroup segment_config;

	@Inject AlarmManager mAlarmManager;
	
	public static SimpleDateFormat DATE_FORMAT_EXPECTATION = new SimpleDateFormat("H:mm", Locale.TRADITIONAL_CHINESE);
	
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        this.addPreferencesFromResource(R.xml.stamina_counter_pref);
        setContentView(R.layout.toolbox_stamina_counter);
        
        // 1. initialize components
        hintText = (TextView) findViewById(R.id.hintText);
		stamina_offset_seek_bar = (SeekBar) findViewById(R.id.stamina_offset_seek_bar);
		stamina_offset = (TextView) findViewById(R.id.stamina_offset);
		stamina_current = (TextView) findViewById(R.id.stamina_current);
		stamina_current.addTextChangedListener(this);
		stamina_target = (TextView) findViewById(R.id.stamina_target);
		stamina_target.addTextChangedListener(this);
		stamina_current_minus = (ImageView) findViewById(R.id.stamina_current_minus);
		stamina_current_minus.setOnTouchListener(this);
		stamina_current_plus = (ImageView) findViewById(R.id.stamina_current_plus);
		stamina_current_plus.setOnTouchListener(this);
		stamina_target_minus = (ImageView) findViewById(R.id.stamina_target_minus);
		stamina_target_minus.setOnTouchListener(this);
		stamina_target_plus = (ImageView) findViewById(R.id.stamina_target_plus);
		stamina_target_plus.setOnTouchListener(this);
		stamina_expectation_time = (TextView) findViewById(R.id.stamina_expectation_time);
		update_stamina_status = (Button) findViewById(R.id.update_stamina_status);
		mode_hint = (TextView)findViewById(R.id.mode_hint);
		// The saved mode is used directly as an index into the hints array, so it must be 0 to 2;
		// the default 2 is the mode that schedules both the alarm screen and the notification.
		mode_hint.setText(expectation_stamina_counter_mode_hints[mSharedPreferences.getInt(PREF_STAMINA_ALARM_MODE, 2)]);
		toggle_alarm_state_btn = (TriToggleButton)findViewById(R.id.toggle_alarm_state_btn);
		toggle_alarm_state_btn.setState(mSharedPreferences.getInt(PREF_STAMINA_ALARM_MODE, 2));
		toggle_alarm_state_btn.setOnStateChangeListener(new TriToggleButton.OnStateChangeListener() {
			@Override
			public void onStateChanged(TriToggleButton buttonView, int state) {
				mode_hint.setText(expectation_stamina_counter_mode_hints[state]);
				// Mode 2 warns only when long vibration is enabled, which counts as true when that
				// preference was never set.
				if(state == 2 && mSharedPreferences.getBoolean("enable_long_vibrate", true))
					Toast.makeText(StaminaCounterToolbox.this, warning_noisy_stamina, Toast.LENGTH_LONG).show();
			}
        });
		
		// this is used to show minutes and seconds
		stamina_offset_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "put: " + (System.currentTimeMillis() - (seekBar.getProgress()*1000)));
				// Progress is the number of seconds already spent on the current point, so the
				// reference time is moved back by that amount; for example, progress 120 saves a
				// time 120000 ms before now.
				mSharedPreferences.edit().putLong(TIME_JUST_ADD_ONE_STAMINA, System.currentTimeMillis() - (seekBar.getProgress()*1000)).commit();
				bTimerAllowUpdateTime = true;
				// Recomputes the predicted time with the new offset; the Editable argument is not
				// read.
				afterTextChanged(null);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				bTimerAllowUpdateTime = false;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows the time left until the next point; for example, progress 59
				// gives 240, which is shown as "4:00".
				int offProgress = 299 - progress;
				stamina_offset.setText(String.format("%d:%02d", offProgress/60, offProgress%60));
			}
		});
        
		// when clock updated, apply it
        update_stamina_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is ignored because failures are already reported in a toast.
				applyCountdown();
			}
		});
        
        // setup default status
        pref_stamin_alarm_activated = (SwitchPreference)findPreference(PREF_STAMINA_ALARM_ACTIVATED);
		
        seg_flipper = (ViewFlipper) findViewById(R.id.seg_flipper);
        segment_config = (SegmentedRadioGroup) findViewById(R.id.segment_config);
        segment_config.setOnCheckedChangeListener(this);
        
        // register changed-event
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    private boolean applyCountdown() {
    	// getExpectationTime runs first, so nothing is written when a field is empty or the target
    	// is not above current; by then both parseInt calls are known to succeed. Writing
    	// activation true fires onSharedPreferenceChanged, which locks the inputs and schedules
    	// the alarms.
    	try {
    		long expectationTime = getExpectationTime();
    		mSharedPreferences.edit()
		    		.putLong(TIME_JUST_ADD_ONE_STAMINA, System.currentTimeMillis() - (stamina_offset_seek_bar.getProgress()*1000))
		    		.putInt(CURRENT_STAMINA, Integer.parseInt(stamina_current.getText().toString()))
		    		.putInt(TARGET_STAMINA, Integer.parseInt(stamina_target.getText().toString()))
		    		.putLong(EXPECTATION_TIME, expectationTime)
		    		.putBoolean(PREF_STAMINA_ALARM_ACTIVATED, true)
		    		.commit();
    		((SwitchPreference) findPreference(PREF_STAMINA_ALARM_ACTIVATED)).setChecked(true);
    		return true;
    	} catch(Exception ex) {
    		Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    		return false;
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        long expectation_time = mSharedPreferences.getLong(EXPECTATION_TIME, 0);
        long now = new Date().getTime();
        // A countdown that is already past, or was never set (the default 0 is always earlier than
        // now), is switched off on return.
        if( expectation_time < now )
        	mSharedPreferences.edit().putBoolean(PREF_STAMINA_ALARM_ACTIVATED, false).commit();
        
        // Called directly so the UI and the alarms are refreshed even when the commit above
        // changed nothing and so fired no callback.
        onSharedPreferenceChanged(mSharedPreferences, PREF_STAMINA_ALARM_ACTIVATED);
        // Starts the update loop, which then reposts itself every 200 ms until onPause removes it.
        mHandler.postDelayed(updatePerSecondRunnable, 500);
    }
    
    @Override 
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) { 
        // Any other key is ignored, including the mode that onResetAlarm writes, so writing it
        // does not call this method again.
        if(key.equals(PREF_STAMINA_ALARM_ACTIVATED)) {
        	boolean activiated_stamina_alarm = sharedPreferences.getBoolean(PREF_STAMINA_ALARM_ACTIVATED, false);
	    	// While a countdown is active, the inputs are locked and the switch is enabled, so the
	    	// user can only turn it off; turning it on goes through the apply button.
	    	setChildEnabled(seg_flipper, !activiated_stamina_alarm);
	    	setChildEnabled(update_stamina_status, !activiated_stamina_alarm);
	    	int target_stamina = mSharedPreferences.getInt(TARGET_STAMINA, 0);
	    	
	    	pref_stamin_alarm_activated.setEnabled(activiated_stamina_alarm);
	    	pref_stamin_alarm_activated.setTitle(String.format(expectation_stamina, target_stamina));
	    	
        	// set up date
        	long expectation_time = mSharedPreferences.getLong(EXPECTATION_TIME, 0);
        	// Zero means no countdown has ever been applied.
        	if( expectation_time == 0 ) {
            	pref_stamin_alarm_activated.setSummary(expectation_stamina_counter_initial);
        	} else {
        		long now = new Date().getTime();
            	Pair<String, String> formattedTime = EventSchedule.getFormattedTime(this, expectation_time, DATE_FORMAT_EXPECTATION);
            	// A future time shows both parts of the formatted pair, while a past time uses the
            	// notification wording with only the second part.
            	if( expectation_time > now )
            		pref_stamin_alarm_activated.setSummary(String.format(expectation_stamina_reach_time, formattedTime.first + formattedTime.second));
            	else
            		pref_stamin_alarm_activated.setSummary(String.format(expectation_stamina_reach_time_notification, formattedTime.second));
        	}
        	// Shows 10 when no target is saved; setting the text also triggers afterTextChanged.
        	stamina_target.setText(String.valueOf(mSharedPreferences.getInt(TARGET_STAMINA, 10)));
        	
        	// The toggle's mode is saved only here, so a mode change takes effect when activation
        	// changes or when the screen resumes.
        	onResetAlarm();
        }
    }
    
    private void onResetAlarm() {
		int alarm_mode = toggle_alarm_state_btn.getState();
		mSharedPreferences.edit().putInt(PREF_STAMINA_ALARM_MODE, alarm_mode).commit();
		
    	resetAlarm(this);
    }
    /**
     * Does nothing when the saved time is missing (-1) or already past. Otherwise it cancels each
     * pending alarm and sets it again only when activation is on, so switching off just cancels
     * the alarms.
     */
    public static void resetAlarm(Context context)
    {
    	SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	
		int alarm_mode = mSharedPreferences.getInt(PREF_STAMINA_ALARM_MODE, 2);
		long expectation_time = mSharedPreferences.getLong(EXPECTATION_TIME, -1);
		int target_stamina = mSharedPreferences.getInt(TARGET_STAMINA, -1);
		boolean activiated_stamina_alarm = mSharedPreferences.getBoolean(PREF_STAMINA_ALARM_ACTIVATED, false);
        PendingIntent pendingIntent;
        
        Date now = new Date();
        if( expectation_time > now.getTime() ) {
	        String expectation_stamina_alarm_screen = context.getString(R.string.expectation_stamina_alarm_screen);
			Intent alarmIntent = new Intent(context, BackgroundController.class);
			alarmIntent.setAction("ACTION_ALARM_SCREEN");
			alarmIntent.putExtra("event_title", String.format(expectation_stamina_alarm_screen, target_stamina));
			alarmIntent.putExtra("event_time", expectation_time);
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The same request code and an intent that matches the earlier one give back the same
			// PendingIntent, so the cancel below removes the alarm set earlier.
			pendingIntent = PendingIntent.getService(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	
	        mAlarmManager.cancel(pendingIntent);
	        if( activiated_stamina_alarm && alarm_mode == 2 )
	        	mAlarmManager.set(AlarmManager.RTC_WAKEUP, expectation_time, pendingIntent);
        
	        // 存體後通知 Exact-Time Notification
	        String expectation_stamina = context.getString(R.string.expectation_stamina);
	    	String expectation_stamina_reach_time_notification = context.getString(R.string.expectation_stamina_reach_time_notification);
	    	Intent noti_intent = new Intent("com.garnolio.pndplus.ACTION_INSTRUCTED_NOTIFICATION");
	    	noti_intent.putExtra("event_title", String.format(expectation_stamina, target_stamina));
	    	Pair<String, String> formattedTime = EventSchedule.getFormattedTime(context, expectation_time, DATE_FORMAT_EXPECTATION);
	    	noti_intent.putExtra("event_time", String.format(expectation_stamina_reach_time_notification, formattedTime.second));
	    	noti_intent.putExtra("event_icon", R.drawable.gem_heart);
	    	noti_intent.putExtra("noti_id", REQUEST_CODE);
	        // This request code differs from the one the service intent uses.
	        PendingIntent pi_noti = PendingIntent.getBroadcast(context, 100683567, noti_intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        mAlarmManager.cancel(pi_noti);
	        if( activiated_stamina_alarm && (alarm_mode == 1 || alarm_mode == 2) )
		        mAlarmManager.set(AlarmManager.RTC_WAKEUP, expectation_time, pi_noti);
        }
    }
    
	Handler mHandler = new Handler();
	boolean bFirstTime = true;
	Runnable updatePerSecondRunnable = new Runnable()
	{
		@Override
		public void run() {
			if(bTimerAllowUpdateTime) {
				long refTimer = mSharedPreferences.getLong(TIME_JUST_ADD_ONE_STAMINA, System.currentTimeMillis());
				// For example, a reference 650 s ago gives progress 650 % 300 = 50 and 650 / 300 =
				// 2 points gained. A missing reference defaults to now, so elapsed is 0.
				long elapsedSeconds = (System.currentTimeMillis() - refTimer)/1000;
				stamina_offset_seek_bar.setProgress((int)(elapsedSeconds%300));
				// The current value is replaced by the saved value plus gained points only while
				// the countdown is active, or once on the first tick to fill the field; for
				// example, a saved 20 after 650 s shows 22.
				if( mSharedPreferences.getBoolean(PREF_STAMINA_ALARM_ACTIVATED, false) || bFirstTime ) {
					String current_stamina = String.valueOf( mSharedPreferences.getInt(StaminaCounterToolbox.CURRENT_STAMINA, 0) + (elapsedSeconds/300) );
					stamina_current.setText(current_stamina);
					bFirstTime = false;
				}
			}
			// Reposts even while dragging, so updates resume as soon as the flag is set again.
			mHandler.postDelayed(updatePerSecondRunnable, 200);
		}
	};
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the loop so it does not run while the activity is hidden.
        mHandler.removeCallbacks(updatePerSecondRunnable);
        
        // unregister changed-event
        if(isFinishing())
        	mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Walks the view tree recursively; plain ImageViews such as the plus and minus buttons are
     * hidden rather than only disabled, while the tri-state toggle stays visible.
     */
    private void setChildEnabled(View view, boolean isEnabled) {
		if(view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for(int i = 0;i < vg.getChildCount();i++)
				setChildEnabled(vg.getChildAt(i), isEnabled);
		}
		else {
			if(view instanceof ImageView && !(view instanceof TriToggleButton)) // exclude TriToggleButton
				view.setVisibility(isEnabled?View.VISIBLE:View.INVISIBLE);
			view.setEnabled(isEnabled);
		}
    }
    
    /**
     * 
     * @return expectation time
     * @throws Exception
     */
    private long getExpectationTime() throws Exception {
		// Empty fields throw with the initial prompt text, which callers show as their message.
		if( stamina_current.getText() == null || stamina_current.getText().toString().equals("") ||
			stamina_target.getText() == null || stamina_target.getText().toString().equals("") ) {
			throw new Exception(expectation_stamina_counter_initial);
		}
		
		int  i_current_stamina = Integer.parseInt(stamina_current.getText().toString()),
			 i_target_stamina  = Integer.parseInt(stamina_target.getText().toString());
		
		// The target must be strictly above current, otherwise there is no countdown to run.
		if(i_target_stamina <= i_current_stamina) {
			throw new Exception(expectation_target_too_large);
		}
		
		// Seconds needed for the remaining points, minus those already spent; for example, current
		// 20, target 25 and progress 100 give 5*300-100 = 1400 s, or 1400000 ms.
		int recover_time_left = (i_target_stamina - i_current_stamina)*300 - stamina_offset_seek_bar.getProgress();
		recover_time_left *= 1000;
		return System.currentTimeMillis() + recover_time_left;
    }

	@Override
	public void afterTextChanged(Editable s) {
		try {
			long expectationTime = getExpectationTime();
			Pair<String, String> formattedTime = EventSchedule.getFormattedTime(this, expectationTime, DATE_FORMAT_EXPECTATION);
			stamina_expectation_time.setText(String.format(expectation_stamina_reach_time, formattedTime.first + " " + formattedTime.second));
		} catch(Exception ex) {
			// The validation message is shown where the time would appear.
			stamina_expectation_time.setText(ex.getLocalizedMessage());
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each segment picks the flipper child at the same position: 0, 1 or 2.
		switch(checkedId) {
		case R.id.seg_stamina:
			seg_flipper.setDisplayedChild(0);
			break;
		case R.id.seg_countdown:
			seg_flipper.setDisplayedChild(1);
			break;
		case R.id.seg_mode:
			seg_flipper.setDisplayedChild(2);
			break;
		}
	}

	private Handler repeatUpdateHandler = new Handler();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming DOWN, UP and CANCEL keeps the gesture on the pressed button; other actions
		// such as MOVE return false.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startChanging(v);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopChanging(v);
			return true;
		}
		return false;
	}
	
	private synchronized void stopChanging(View v) {
		TextView fText = null;
		// Both buttons of a pair stop the same field, since the flag is stored on the field and
		// not on the button.
		switch(v.getId()) {
		case R.id.stamina_current_minus:
		case R.id.stamina_current_plus:
			fText = stamina_current;
			break;
		case R.id.stamina_target_minus:
		case R.id.stamina_target_plus:
			fText = stamina_target;
			break;
		}
		setIsChanging(false, fText);
	}
	
	private synchronized boolean isChanging(TextView view) {
		// The flag is kept as a Boolean view tag, and null counts as not changing; it is
		// synchronized because the worker thread polls it while the UI thread sets it.
		return ( view.getTag() == null )?false:(Boolean)(view.getTag());
	}
	
	private synchronized void setIsChanging(boolean isChanging, TextView view) {
		view.setTag(isChanging);
	}
	
	private void startChanging(View v) {
		TextView fText = null;
		boolean fInc = true;
		// The minus cases clear fInc and then fall through into the matching plus case to pick the
		// field.
		switch(v.getId()) {
		case R.id.stamina_current_minus:
			fInc = false;
		case R.id.stamina_current_plus:
			fText = stamina_current;
			break;
		case R.id.stamina_target_minus:
			fInc = false;
		case R.id.stamina_target_plus:
			fText = stamina_target;
			break;
		}
		setIsChanging(true, fText);
		
		final TextView changingText = fText;
		final boolean isIncrement = fInc;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// the first steps repeat slowly, later ones fast
				for(int i = 2;isChanging(changingText);i--) {
                    repeatUpdateHandler.post(new NumberUpdater(changingText, isIncrement));
                    try {
						Thread.sleep(i<0?50:500);
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
				// Posted to the handler so the views are touched on the thread that created it,
				// after the last step has been queued.
				repeatUpdateHandler.post(new Runnable() {
					@Override
					public void run() {
						changingText.setEnabled(true);
						hintText.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Runs on the handler's thread and moves the value by one, kept in 0 to 300. The field stays
	 * disabled and the hint shows the value until release; text that is not a number leaves the
	 * field as it is.
	 */
	class NumberUpdater implements Runnable {
		final TextView fText;
		final boolean fInc;
		public NumberUpdater(TextView tv, boolean isIncrement) {
			fText = tv;
			fInc = isIncrement;
		}
		@Override
		public void run() {
			try {
				fText.setEnabled(false);
				hintText.setVisibility(View.VISIBLE);
				int number = Integer.parseInt(fText.getText().toString());
				if(fInc) number++; else number--;
				if(number < 0)   number = 0;
				if(number > 300) number = 300;
				fText.setText(String.valueOf(number));
				hintText.setText(String.valueOf(number));
			} catch(Exception ex) {}
		}
	}
	
	public static String getAvailableStaminaAt(Context context, long eventStartTime) {
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Seconds from the saved reference to the given instant, so the result is a projection for
		// that time and not for now.
		long elapsedSeconds = (eventStartTime - mSharedPreferences.getLong(TIME_JUST_ADD_ONE_STAMINA, System.currentTimeMillis()))/1000;
		
		String result = null;
		// Returns null when no countdown is active. For example, a saved 20, a reference 1800 s
		// before the event and a target of 25 give 26, returned as "26*" because it passes the
		// target.
		if( mSharedPreferences.getBoolean(PREF_STAMINA_ALARM_ACTIVATED, false) ) {
			int current_stamina = (int) (mSharedPreferences.getInt(CURRENT_STAMINA, 0) + (elapsedSeconds/300));
			boolean exceed = (current_stamina > mSharedPreferences.getInt(TARGET_STAMINA, 0)) ? true : false;
			result = String.valueOf(current_stamina) + ((exceed)?"*":"");
		}
		return result;
	}
}
