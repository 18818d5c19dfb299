/*
 * Binds each row of a schedule cursor to a timetable list item by turning it into an
 * EventSchedule, then filling in the group header, account badges, title, alarm toggle, icon, time
 * colouring, projected stamina and remark. The constructor reads the preferences once, for the
 * time format and for the saved main and mini colour and group, so a later preference change only
 * shows in a newly built adapter. Changing the alarm toggle writes the ALARM column through the
 * content resolver, broadcasts a timer reset request and restarts the fragment's loader. Tapping a
 * badge calls onClick, which shows the badge's tag as a toast.
 */
package com.garnolio.pndplus3.timetable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.stamina.StaminaCounterToolbox;
import com.garnolio.pndplus3.widget.TriToggleButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectResource;

public class DungeonScheduleCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener{
	protected static final String TAG = "DungeonScheduleCursorAdapter";
	
	@Inject SharedPreferences mSharedPreferences;
	
	@InjectResource(R.string.schedule_no_bonus) String schedule_no_bonus;
	@InjectResource(R.array.remarks) String[] remarks;
	/**
	 * Matched by position with the remarks resource array: a key found in a remark is shown as the
	 * remarks entry at the same index. The two must stay in the same order, and the array needs at
	 * least seven entries.
	 */
	String[] remarkKeys = {
		"event_drop20x",
		"event_drop15x",
		"event_money15x",
		"event_money20x",
		"event_king20x",
		"event_star15x",
		"event_hit30x",
	};
	@InjectResource(R.string.warning_noisy) String warning_noisy;
	@InjectResource(R.array.schedule_type) String[] schedule_types;
	@InjectResource(R.array.alarm_type) String[] alarm_type;
	@InjectResource(R.string.accumulated_stamina_formatter) String accumulated_stamina_formatter;
	@InjectResource(R.string.limit_by_group_or_color) String limit_by_group_or_color;
    
	String color = null;
	String group = null;
	String color_mini = null;
	String group_mini = null;
	
	/**
	 * Drawable ids picked in the constructor; each stays -1 when the saved colour is missing or is
	 * not FIRE, WATER or WOOD.
	 */
	int color_background = -1;
	int color_mini_background = -1;
	int loaderID = -1;
	Context mContext = null;
	RoboFragment mFragment = null;
	
	SimpleDateFormat timeFormat = null;
	
	public DungeonScheduleCursorAdapter(RoboFragment fragment, int loaderID) {
		super( 
			fragment.getActivity()
			, R.layout.list_item_timetable
			, null
			, new String[] { "NAME" }
			, new int[] { R.id.event_title }
			, 0 );
		mFragment = fragment;
		this.loaderID = loaderID;
		mContext = fragment.getActivity();
		
		RoboGuice.getInjector(mContext).injectMembersWithoutViews(this);
		// The 24-hour preference defaults to true and gives "H:mm", so 21:05 prints as 21:05;
		// otherwise "ah:mm" puts the Traditional Chinese AM/PM marker before 9:05.
		timeFormat = mSharedPreferences.getBoolean("use_24_hour", true) ? new SimpleDateFormat("H:mm", Locale.TRADITIONAL_CHINESE) : new SimpleDateFormat("ah:mm", Locale.TRADITIONAL_CHINESE);
		
		// Any of these may be null; in bindView the mini group alone decides whether badges are
		// handled at all.
		color = mSharedPreferences.getString("color_id", null);
		group = mSharedPreferences.getString("group_id", null);
		color_mini = mSharedPreferences.getString("mini_color_id", null);
		group_mini = mSharedPreferences.getString("mini_group_id", null);

		if(color!=null){
			if(color.equals("FIRE")){
				color_background = R.drawable.circle_fire;
			} else if(color.equals("WATER")){
				color_background = R.drawable.circle_water;
			} else if(color.equals("WOOD")){
				color_background = R.drawable.circle_wood;
			}
		}
		if(color_mini!=null){
			if(color_mini.equals("FIRE")){
				color_mini_background = R.drawable.circle_fire_mini;
			} else if(color_mini.equals("WATER")){
				color_mini_background = R.drawable.circle_water_mini;
			} else if(color_mini.equals("WOOD")){
				color_mini_background = R.drawable.circle_wood_mini;
			}
		}
	}
	
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (cursor != null) {
            // With a notification URI set, a change notified on the schedules URI marks this
            // cursor's data as changed.
            cursor.setNotificationUri(mContext.getContentResolver(), DataProvider.SCHEDULES_CONTENT_URI);
        }
    }
    
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
    	super.bindView(view, context, cursor);
    	// Built from the cursor's current row and declared final, so the alarm listener can later
    	// read its name and start time.
    	final EventSchedule schedule = EventSchedule.createInstance(cursor);
        
    	TextView groupTitle = (TextView) view.findViewById(R.id.groupTitle);
    	// The type labels are offset by one: eventType 0 shows entry 1, and eventType -1 would
    	// show entry 0.
    	groupTitle.setText(schedule_types[schedule.eventType+1]);
    	// Looks at the row above so that a header appears only where the event type changes;
    	// moveToNext returns the cursor to the row being bound.
    	if(cursor.moveToPrevious()) {
    		EventSchedule prevSchedule = EventSchedule.createInstance(cursor);
    		groupTitle.setVisibility(prevSchedule.eventType!=schedule.eventType?View.VISIBLE:View.GONE);
    		
    		cursor.moveToNext();
    	} else {
    		groupTitle.setVisibility(View.VISIBLE);
    	}
    	
    	//accumulative
    	if(group_mini!=null){
        	TextView acc_main = (TextView) view.findViewById(R.id.acc_main);
        	TextView acc_mini = (TextView) view.findViewById(R.id.acc_mini);
        	
        	// A row matches when its group or its colour equals the saved value; a null field
        	// never matches.
        	boolean showMain = (schedule.group!=null&&schedule.group.equals(group)) ||
    			(schedule.color!=null&&schedule.color.equals(color));
        	
        	boolean showMini = (schedule.group!=null&&schedule.group.equals(group_mini)) ||
    			(schedule.color!=null&&schedule.color.equals(color_mini));
        	
        	if(showMain){
        		acc_main.setText(group);
        		acc_main.setBackgroundResource(color_background);
        		// The tag is a format string filled with the row's group, or with its colour when
        		// the group is null; onClick formats it a second time with the badge text.
        		acc_main.setTag(String.format(limit_by_group_or_color, schedule.group!=null?schedule.group:schedule.color));
        		acc_main.setOnClickListener(this);
        		acc_main.setVisibility(View.VISIBLE);
        	} else {
        		acc_main.setVisibility(View.GONE);
        	}
        	if(showMini){
        		acc_mini.setText(group_mini);
        		acc_mini.setBackgroundResource(color_mini_background);
        		acc_mini.setTag(String.format(limit_by_group_or_color, schedule.group!=null?schedule.group:schedule.color));
        		acc_mini.setOnClickListener(this);
        		acc_mini.setVisibility(View.VISIBLE);
        	} else {
        		acc_mini.setVisibility(View.GONE);
        	}
    	}
    	
    	TextView event_title = (TextView) view.findViewById(R.id.event_title);
    	event_title.setText(schedule.eventName);
    	TriToggleButton toggle_alarm_state_btn = (TriToggleButton) view.findViewById(R.id.toggle_alarm_state_btn);
    	// The row id is stored on the button, so the listener reads it from the view instead of
    	// from a captured variable.
    	toggle_alarm_state_btn.setTag(schedule._id);
    	toggle_alarm_state_btn.setState(schedule.eventAlarmState);
    	// Each bind installs a new listener, so a recycled button always acts on the schedule it
    	// currently shows.
    	toggle_alarm_state_btn.setOnStateChangeListener(new TriToggleButton.OnStateChangeListener() {
			@Override
			public void onStateChanged(TriToggleButton buttonView, int state) {
				
	            ContentValues values = new ContentValues();
	            values.put("ALARM", state);
	            
	            // Updates the single row whose _id is in the tag; a count of zero leads to the
	            // error toast instead of a reload.
	            int change = mContext.getContentResolver().update(
	                    DataProvider.SCHEDULES_CONTENT_URI, values,
	                    String.format("%s = ?", "_id"),
	                    new String[] { buttonView.getTag().toString() });

	            Log.v(TAG, "change: " + change);
	            
	            if (change > 0) {
	                // Broadcast after a successful write so that the handler of this action can
	                // rebuild its timers from the stored alarm states.
	                Intent requestResetAlarm = new Intent(
	                        "com.garnolio.pndplus.ACTION_REQUEST_RESET_TIMER");
	                mContext.sendBroadcast(requestResetAlarm);
	                
	            	long now = new Date().getTime();
	                
	                // Warns only for an event that has not started yet, set to the screen alarm,
	                // while long vibration is on (it defaults to true).
	                if(now < schedule.eventStartTime && state==ScheduleTable.ALARM_SCREEN && mSharedPreferences.getBoolean("enable_long_vibrate", true)){
	                	// for those very noisy events
	                	Toast.makeText(mContext, String.format(warning_noisy
	                			, schedule.eventName
	                			, schedule.getTimeRepresentation(mContext, timeFormat))
	                			, Toast.LENGTH_LONG).show();
	                }
	                
	                // Restarting the loader queries again so the list shows the stored state; the
	                // cast needs the fragment to implement LoaderCallbacks for Cursor.
	                mFragment.getLoaderManager().restartLoader(loaderID, null, (LoaderManager.LoaderCallbacks<Cursor>)mFragment);
	            } else {
	                Toast.makeText(mContext, R.string.msv_null_wrong,
	                        Toast.LENGTH_SHORT).show();
	            }
			}
    	});

    	// Only limited dungeons get a toggle; the time branches below hide it again for ended and
    	// running events.
    	toggle_alarm_state_btn.setVisibility(schedule.isLimitedDungeon()?View.VISIBLE:View.GONE);

    	// Kept out of focus so the list row itself still receives item clicks.
    	toggle_alarm_state_btn.setFocusable(false);
    	toggle_alarm_state_btn.setFocusableInTouchMode(false);
    	
    	NetworkImageView event_thumbnail = (NetworkImageView) view.findViewById(R.id.event_thumbnail);
    	if(schedule.eventIconUrl!=null){
    		// views are recycled and may keep a previous background, so reset it before loading the new icon
    		if(schedule.eventType==ScheduleTable.TYPE_MAGIC_STONE||schedule.eventType==ScheduleTable.TYPE_DRAW_UP){
    			event_thumbnail.setBackgroundResource(R.drawable.dummy_black_rounded_background_for_skyoroza);
			} else {
	    		event_thumbnail.setBackgroundColor(0);
	    		event_thumbnail.setPadding(0, 0, 0, 0);
			}
			final Uri uri;
			// Absolute http(s) URLs are used as they are; any other value replaces the path of a
			// fixed site base, so "/img/a.png" becomes that host plus /img/a.png.
			if(schedule.eventIconUrl.startsWith("http")){
				uri = Uri.parse(schedule.eventIconUrl);
			} else {
		        uri = Uri.parse("http://pad.skyozora.com/")
		                .buildUpon().path(schedule.eventIconUrl).build();
			}
	        event_thumbnail.setImageUrl(uri.toString(), VolleySingleton.getInstance(context)
	                .getImageLoader());
	        event_thumbnail.setDefaultImageResId(R.drawable.ic_launcher_1mb);
    	} else {
    		// a recycled view may still show the previous row's icon and background
    		event_thumbnail.setBackgroundColor(0);
    		event_thumbnail.setDefaultImageResId(0);
    		// A null URL together with a default id of 0 clears the image left from the previous
    		// row.
    		event_thumbnail.setImageUrl(null, VolleySingleton.getInstance(context).getImageLoader());
    	}
    	view.setTag(schedule.eventUrl);
    	
        // #AARRGGBB format required
        view.setBackgroundColor(schedule.unread!=ScheduleTable.UNREAD_NO?0xFFFFFFBF:0x00000000);
        TextView event_time = (TextView) view.findViewById(R.id.event_time);
        
    	long now = new Date().getTime();
    	
        TextView event_available_stamina_text = (TextView) view.findViewById(R.id.event_available_stamina_text);
    	// Three cases by the current time. Ended events are greyed out, and running ones are blue,
    	// both without toggle or stamina. Everything else counts as upcoming. A start time of 0
    	// skips the first two, and so does now exactly equal to the end time. For example, start
    	// 10:00, end 11:00 and now 10:30 takes the second branch.
    	if(now>schedule.eventEndTime&&schedule.eventStartTime!=0){
    		event_time.setText(schedule.getTimeRepresentation(context, timeFormat));
    		event_time.setTextColor(Color.GRAY);
            event_title.setTextColor(Color.GRAY);
    		toggle_alarm_state_btn.setVisibility(View.GONE);
    		event_available_stamina_text.setVisibility(View.GONE);
    	} else if(now>schedule.eventStartTime&&now<schedule.eventEndTime&&schedule.eventStartTime!=0){
    		event_time.setText(schedule.getTimeRepresentation(context, timeFormat));
            event_time.setTextColor(Color.BLUE);
            event_title.setTextColor(Color.BLACK);
    		toggle_alarm_state_btn.setVisibility(View.GONE);
    		event_available_stamina_text.setVisibility(View.GONE);
    	} else {
			event_time.setText(schedule.getTimeRepresentation(context, timeFormat));
	        event_time.setTextColor(Color.BLUE);
	        event_title.setTextColor(Color.BLACK);
	        toggle_alarm_state_btn.setEnabled(true);
	        
	        // Projected stamina at the event start; the line is hidden when this is null, and for
	        // events that are not limited or are draw-up or magic-stone events.
	        String stamina_available = StaminaCounterToolbox.getAvailableStaminaAt(mContext, schedule.eventStartTime);
	        if(stamina_available!=null&&schedule.isLimitedDungeon()&&schedule.eventType!=ScheduleTable.TYPE_DRAW_UP&&schedule.eventType!=ScheduleTable.TYPE_MAGIC_STONE){
				event_available_stamina_text.setVisibility(View.VISIBLE);
				event_available_stamina_text.setText(String.format(accumulated_stamina_formatter, stamina_available));
	        } else {
	        	event_available_stamina_text.setVisibility(View.GONE);
	        }
    	}
    	
    	TextView event_remark = (TextView) view.findViewById(R.id.event_remark);
    	ImageView event_hogyoku = (ImageView) view.findViewById(R.id.event_hogyoku);
    	String remark = schedule.eventRemark;
    	// The no-bonus label is the default, and the parsed remark replaces it only when there is
    	// one.
    	event_remark.setText(schedule_no_bonus);
    	if(remark!=null&&!remark.equals("")){
        	// a purely numeric remark is a pet id
        	if(remark.matches("^\\d+$")){
        		
        		// The digits are appended to the pets content URI, so remark "123" loads the image
        		// at pets/123.
        		event_hogyoku.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, remark));
        		event_hogyoku.setVisibility(View.VISIBLE);
        		
        	} else {
        		String output = null;
            	// Each key that is found sets the output to its label and is removed from the
            	// remark; when several keys match, the last one in key order wins. Any text left
            	// after trimming slashes replaces the label. So "event_drop20x/" shows the drop
            	// label, but "event_drop20x/foo" shows "foo".
            	for(int i=0;i<remarkKeys.length;i++){
                	if(remark.contains(remarkKeys[i])){
                		output = remarks[i];
                		remark = remark.replace(remarkKeys[i], "");
                	}
                }
            	remark = remark.replaceAll("^/+", "").replaceAll("/+$", "");
            	if(!remark.equals("")){
            		output = remark;
            	}
            	event_remark.setText(output);
        		event_hogyoku.setVisibility(View.GONE);
        	}
    	} else {
    		event_hogyoku.setVisibility(View.GONE);
    	}
    }

	@Override
	public void onClick(View v) {
		// Only String tags react: a TextView's tag is used as a format with its text, and any
		// other view shows its tag as it is.
		if(v.getTag() instanceof String){
			if(v instanceof TextView){
				Toast.makeText(mContext, String.format(v.getTag().toString(), ((TextView)v).getText()), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, v.getTag().toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
