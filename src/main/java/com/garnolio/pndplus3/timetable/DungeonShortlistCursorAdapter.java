/*
 * Binds shortlist rows to booking list items, reading each row again by its _id through the
 * content resolver, so every bound EventSchedule comes from a new single-row query. When the
 * public show_reserve flag is set, two buttons show the row's booking type and both open the same
 * popup of booking types. Picking a type writes RESERVE_NORMAL_AS and restarts the fragment's
 * loader, which requires the fragment to implement LoaderCallbacks for Cursor. The constructor
 * reads the time-format preference once.
 */
package com.garnolio.pndplus3.timetable;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.inject.Inject;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectResource;

public class DungeonShortlistCursorAdapter extends SimpleCursorAdapter{
	protected static final String TAG = "DungeonShortlistCursorAdapter";
	
	@Inject SharedPreferences mSharedPreferences;
	@InjectResource(R.array.type_of_bookings) String[] type_of_bookings;
	
	int loaderID = -1;
	Context mContext = null;
	RoboFragment mFragment = null;
	
	SimpleDateFormat timeFormat = null;
	/**
	 * Read on every bind, so a change takes effect for rows bound after it.
	 */
	public boolean show_reserve = false;
	/**
	 * While false, the bonus button is disabled when the reserve buttons are shown.
	 */
	boolean show_bonus = false;
	
	public DungeonShortlistCursorAdapter(RoboFragment fragment, int loaderID) {
		super( 
			fragment.getActivity()
			, R.layout.list_item_booking
			, null
			, new String[] { "NAME" }
			, new int[] { R.id.event_title }
			, 0 );
		mFragment = fragment;
		this.loaderID = loaderID;
		mContext = fragment.getActivity();
		
		RoboGuice.getInjector(mContext).injectMembersWithoutViews(this);
		timeFormat = mSharedPreferences.getBoolean("use_24_hour", true) ? new SimpleDateFormat("H:mm", Locale.TRADITIONAL_CHINESE) : new SimpleDateFormat("ah:mm", Locale.TRADITIONAL_CHINESE);
	}
	
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (cursor != null) {
            cursor.setNotificationUri(mContext.getContentResolver(), DataProvider.SCHEDULES_CONTENT_URI);
        }
    }
    
    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
    	super.bindView(view, context, cursor);
    	EventSchedule tmpSchedule = EventSchedule.createInstance(cursor);
        
    	// Queries one row by id and builds the schedule right after moveToFirst, so the row must
    	// still exist; the cursor is closed once the values have been copied out.
    	Cursor individualCursor = mContext.getContentResolver().query(
				DataProvider.SCHEDULES_CONTENT_URI,
				null,
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(tmpSchedule._id) },
				null);
    	individualCursor.moveToFirst();
    	final EventSchedule schedule = EventSchedule.createInstance(individualCursor);
    	individualCursor.close();
    	
    	TextView groupTitle = (TextView) view.findViewById(R.id.groupTitle);
    	// Shortlist items never show the type header that the timetable layout has.
    	groupTitle.setVisibility(View.GONE);
    	
    	TextView event_title = (TextView) view.findViewById(R.id.event_title);
    	event_title.setText(schedule.eventName);
    	
    	NetworkImageView event_thumbnail = (NetworkImageView) view.findViewById(R.id.event_thumbnail);
        Uri uri;
		// Absolute URLs are used as they are; any other value becomes the path on a fixed site
		// base.
		if(schedule.eventIconUrl.startsWith("http")){
			uri = Uri.parse(schedule.eventIconUrl);
		} else {
	        uri = Uri.parse("http://pad.skyozora.com/")
	                .buildUpon().path(schedule.eventIconUrl).build();
		}
        event_thumbnail.setImageUrl(uri.toString(), VolleySingleton.getInstance(mContext)
                .getImageLoader());
        event_thumbnail.setDefaultImageResId(R.drawable.ic_launcher_1mb);

        Button booking_as_bonus = (Button) view.findViewById(R.id.booking_as_bonus);
        Button booking_as_shown = (Button) view.findViewById(R.id.booking_as_shown);
        if(show_reserve){
        	booking_as_bonus.setVisibility(View.VISIBLE);
        	if(!show_bonus)booking_as_bonus.setEnabled(false);
        	booking_as_shown.setVisibility(View.VISIBLE);
        	
    		try {
    			// The stored booking index picks the label. Any exception, such as an index
    			// outside the array, falls back to the last entry: index 9 with four labels shows
    			// entry 3.
    			booking_as_bonus.setText(type_of_bookings[schedule.reserve_normal_as]);
        	} catch (Exception e) {
        		booking_as_bonus.setText(type_of_bookings[type_of_bookings.length-1]);
    		}
    		
    		try {
    			booking_as_shown.setText(type_of_bookings[schedule.reserve_normal_as]);
        	} catch (Exception e) {
        		booking_as_shown.setText(type_of_bookings[type_of_bookings.length-1]);
    		}

    		// A new popup is built on each bind, with one item per booking type whose action id is
    		// its array index, so the id written back points to the same label.
    		final QuickAction quickAction = new QuickAction(mContext, 0);
            for(int i=0;i<type_of_bookings.length;i++){
            	ActionItem addAction = new ActionItem(i, type_of_bookings[i]);
                quickAction.addActionItem(addAction);
            }
            
            //setup the action item click listener
      		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
      			@Override
      			public void onItemClick(QuickAction source, int pos, int actionId) {
	              ContentValues values = new ContentValues();
	              values.put("RESERVE_NORMAL_AS", actionId);
	              
	              // Updates only this row by _id; a count of zero shows the error toast instead of
	              // a reload.
	              int change = mContext.getContentResolver().update( 
	            		  DataProvider.SCHEDULES_CONTENT_URI
	            		  , values
	            		  , String.format("%s = ?", "_id")
	            		  , new String[]{schedule._id}
	        		  );

	              Log.v(TAG, "change: "+change);
	              
	              if(change>0) {
	            	  // Restarting the loader queries again and rebinds the rows; the cast needs
	            	  // the fragment to implement LoaderCallbacks for Cursor.
	            	  mFragment.getLoaderManager().restartLoader(loaderID, null, (LoaderManager.LoaderCallbacks<Cursor>)mFragment);
				  } else {
					  Toast.makeText(mContext, R.string.msv_null_wrong
							  , Toast.LENGTH_SHORT).show();
				  }
      			}
      		});
      		
      		booking_as_bonus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
    			  	quickAction.show(v);
                }
              });
      		// Kept out of focus so the list row still receives item clicks.
      		booking_as_bonus.setFocusable(false);
      		booking_as_bonus.setFocusableInTouchMode(false);
      		
      		booking_as_shown.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
    			  	quickAction.show(v);
                }
              });
      		booking_as_shown.setFocusable(false);
      		booking_as_shown.setFocusableInTouchMode(false);

        } else {
        	// Both buttons are hidden when reserving is off, so a recycled view shows none left
        	// from an earlier bind.
        	booking_as_bonus.setVisibility(View.GONE);
        	booking_as_shown.setVisibility(View.GONE);
        }
        
        view.setTag(schedule.eventUrl);
    }

}
