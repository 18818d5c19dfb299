/*
 * Turns broadcasts into status-bar notices about event schedules kept in a content provider. On
 * the instructed action it first posts a notice built wholly from the intent extras. Then, for
 * every broadcast, it starts a background task that queries the schedule table under the user's
 * group and color preferences. That task may produce a discovery notice for unread schedules and a
 * notice for the most relevant started or upcoming event, marking the chosen rows as notified.
 * Results are posted on the main thread, event icons are fetched through Volley first, and an
 * empty result cancels notice id 1.
 */
package com.garnolio.pndplus3.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.inject.Inject;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import roboguice.inject.InjectResource;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.RoboAsyncTask;

public class ForecastReceiver extends RoboBroadcastReceiver {
	
	private static final String TAG = "ForecastReceiver";
	
	/**
	 * Keys of the extras read by the instructed action; when absent, the id falls back to 99 and
	 * the icon to the noti drawable.
	 */
	public static final String EXTRA_NOTIFICATION_ID = "noti_id";
	public static final String EXTRA_EVENT_TITLE = "event_title";
	public static final String EXTRA_EVENT_TIME = "event_time";
	public static final String EXTRA_EVENT_ICON = "event_icon";
	/**
	 * The discovery notice has an id of its own, apart from the forecast's 1 and the row ids of the
	 * event notices, so neither replaces it.
	 */
	static final int DISCOVERY_NOTIFICATION_ID = 0;
	
	@Inject NotificationManager mNotificationManager;
	@Inject SharedPreferences mSharedPreferences;
	@InjectResource(R.string.limit_by_group_or_color) String limit_by_group_or_color;
	
	/**
	 * Hours carry no leading zero, so 9:05 and 21:05; each highlighted schedule uses this to
	 * render its time text.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.TRADITIONAL_CHINESE);

	@Override
	protected void handleReceive(Context context, Intent intent) {
		super.handleReceive(context, intent);
		Log.v(TAG, "sc intent.getAction(): " + intent.getAction());
		// Preferences are read once here and handed to the task, so one broadcast works with one
		// set of switches. Discovery defaults to on and the other switches to off.
		boolean enable_forecast = mSharedPreferences.getBoolean("enable_forecast", false);
		boolean enable_sound = mSharedPreferences.getBoolean("enable_sound", false);
		boolean enable_vibrate = mSharedPreferences.getBoolean("enable_vibrate", false);
		boolean enable_discovery = mSharedPreferences.getBoolean("enable_discovery", true);
		Log.v(TAG, "sc enable_discovery: " + enable_discovery);
		if(intent.getAction().equals("com.garnolio.pndplus.ACTION_INSTRUCTED_NOTIFICATION")){
			Intent intentMain = new Intent(context,MainDrawer.class);
			intentMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// A random request code keeps this PendingIntent apart from earlier ones built from an
			// equal intent, since with flags 0 a matching request code would hand back the
			// existing one.
			PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(9999999), intentMain, 0);
			Notification noti = new NotificationCompat.Builder(context)
					.setContentTitle(intent.getStringExtra(EXTRA_EVENT_TITLE))
					.setContentText(intent.getStringExtra(EXTRA_EVENT_TIME))
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra(EXTRA_EVENT_ICON, R.drawable.noti)))
					.setSmallIcon(intent.getIntExtra(EXTRA_EVENT_ICON, R.drawable.noti))
					.setContentIntent(pIntent).build();
			// The notice clears itself on tap; the magenta LED color is set only when flash is
			// enabled, while the 300 ms on, 1000 ms off timing is always written.
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			noti.flags |= Notification.FLAG_SHOW_LIGHTS;
			if(mSharedPreferences.getBoolean("enable_flash", true)){
				noti.ledARGB = 0xffff00ff;
			}
			noti.ledOnMS = 300;
			noti.ledOffMS = 1000;
			if(enable_sound){
				noti.defaults = Notification.DEFAULT_SOUND;
			}
			if(enable_vibrate){
				// Android reads the pattern as alternating off and on spans in milliseconds: no
				// delay, buzz 500, pause 200, buzz 100, pause 50, buzz 100.
				long[] vibrate = {0, 500, 200, 100, 50, 100};
				noti.vibrate = vibrate;
			}
			// Without an id extra, 99 is used, so instructed notices that lack one replace each
			// other.
			this.mNotificationManager.notify(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 99), noti);
		}
		
		// Runs for every action, the instructed one included, so the discovery and event notices
		// are refreshed on each broadcast. The application context is passed because the task
		// outlives this receive call.
		new UpdateNotificationAsyncTask(
				context.getApplicationContext(),
				enable_forecast,
				enable_sound,
				enable_vibrate,
				enable_discovery
			).execute();
	}
	
	/**
	 * call runs on a background thread and only builds notification builders and marks rows;
	 * onSuccess then posts them on the main thread, so nothing is shown if call throws.
	 */
	private class UpdateNotificationAsyncTask extends RoboAsyncTask<Vector<ResultPack>>{
		
		/**
		 * These defaults are always overwritten by the constructor; the values that count are the
		 * preferences read in handleReceive.
		 */
		boolean enable_forecast = false;
		boolean enable_sound = false;
		boolean enable_discovery = true;
		boolean enable_vibrate = true;

		protected UpdateNotificationAsyncTask(
				Context context, 
				boolean enable_forecast, 
				boolean enable_sound, 
				boolean enable_vibrate,
				boolean enable_discovery) {
			super(context);
			this.enable_forecast = enable_forecast;
			this.enable_sound = enable_sound;
			this.enable_vibrate = enable_vibrate;
			this.enable_discovery = enable_discovery;
		}

		@Override
		public Vector<ResultPack> call() throws Exception {
			Intent intentMain = new Intent(context,MainDrawer.class);
			intentMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(9999999), intentMain, 0);
			NotificationCompat.Builder nBuilder;
			Vector<ResultPack> result = new Vector<ResultPack>();
			
			Log.v(TAG,"sc UpdateNotificationAsyncTask enable_discovery: " + enable_discovery);
			if(enable_discovery){
				// Selects active, unread schedules whose group matches either group preference or
				// is null, whose color matches either color preference or is null, that have not
				// yet ended, and whose span from TIME to END_TIME is at most the limited-dungeon
				// interval, ordered by TIME.
				Cursor unreadSchedulesCursor = context.getContentResolver().query(
						DataProvider.SCHEDULES_CONTENT_URI, 
						null, 
						String.format("%s = ? and (%s = ? or %s = ? or %s is null) and (%s = ? or %s = ? or %s is null) and %s = ? and %s >= ? and (%s - %s <= %d)", 
								"STATUS",
								"GROUP_ID",
								"GROUP_ID",
								"GROUP_ID",
								"COLOR_ID",
								"COLOR_ID",
								"COLOR_ID",
								"UNREAD",
								"END_TIME",
								"END_TIME",
								"TIME",
								EventSchedule.INTERVAL_LIMITED_DUNGEON
								), 
						new String[]{
								String.valueOf(ScheduleTable.STATUS_ACTIVE),
								mSharedPreferences.getString("group_id", ""),
								mSharedPreferences.getString("mini_group_id", ""),
								mSharedPreferences.getString("color_id", ""),
								mSharedPreferences.getString("mini_color_id", ""),
								String.valueOf(ScheduleTable.UNREAD_YES),
								String.valueOf(System.currentTimeMillis())
						}, 
						"TIME"
						);
				ArrayList<EventSchedule> unreadSchedules = new ArrayList<EventSchedule>();
				while (unreadSchedulesCursor.moveToNext()) {
					unreadSchedules.add(EventSchedule.createInstance(unreadSchedulesCursor));
				}
				// The key joins each row's name and start time, so the discovery notice comes back
				// only when the set of unread schedules changes. With no rows it stays null, and
				// the size check below short-circuits before equals is called on it.
				String sessionkey = null;
				for(EventSchedule es : unreadSchedules){
					sessionkey += es.eventName + es.eventStartTime;
				}
				unreadSchedulesCursor.close();
				if(unreadSchedules.size() > 0 && !sessionkey.equals(mSharedPreferences.getString("sessionkey", ""))){
					nBuilder = new NotificationCompat.Builder(context)
							.setContentTitle(context.getString(R.string.str_discovery))
							.setContentText(String.format(context.getString(R.string.str_to_config), unreadSchedules.size()))
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.noti))
							.setSmallIcon(R.drawable.noti)
							.setContentIntent(pIntent);
					
					result.add(new ResultPack(DISCOVERY_NOTIFICATION_ID, nBuilder));
					// Saving the key after queuing the notice stops later broadcasts from
					// announcing the same unread set. commit writes synchronously, which this
					// background thread can afford.
					mSharedPreferences.edit().putString("sessionkey", sessionkey).commit();
				}
			}
			
			// without forecast, only schedules not notified yet are considered
			Cursor comingScheduleCursor;
			// Same filters as the discovery query, but on rows whose alarm is not off rather than
			// unread ones; without forecast the extra NOTIFIED check keeps rows that were already
			// announced out.
			if(enable_forecast){
				comingScheduleCursor = context.getContentResolver().query(
						DataProvider.SCHEDULES_CONTENT_URI, 
						null, 
						String.format("%s = ? and (%s = ? or %s = ? or %s is null) and (%s = ? or %s = ? or %s is null) and %s <> ? and %s >= ? and (%s - %s <= %d)", 
								"STATUS",
								"GROUP_ID",
								"GROUP_ID",
								"GROUP_ID",
								"COLOR_ID",
								"COLOR_ID",
								"COLOR_ID",
								"ALARM",
								"END_TIME",
								"END_TIME",
								"TIME",
								EventSchedule.INTERVAL_LIMITED_DUNGEON
								), 
						new String[]{
								String.valueOf(ScheduleTable.STATUS_ACTIVE),
								mSharedPreferences.getString("group_id", ""),
								mSharedPreferences.getString("mini_group_id", ""),
								mSharedPreferences.getString("color_id", ""),
								mSharedPreferences.getString("mini_color_id", ""),
								String.valueOf(ScheduleTable.ALARM_OFF),
								String.valueOf(System.currentTimeMillis())
						}, 
						"TIME"
						);
			}else{
				comingScheduleCursor = context.getContentResolver().query(
						DataProvider.SCHEDULES_CONTENT_URI, 
						null, 
						String.format("%s = ? and (%s = ? or %s = ? or %s is null) and (%s = ? or %s = ? or %s is null) and %s <> ? and %s >= ? and (%s - %s <= %d) and %s = ?", 
								"STATUS",
								"GROUP_ID",
								"GROUP_ID",
								"GROUP_ID",
								"COLOR_ID",
								"COLOR_ID",
								"COLOR_ID",
								"ALARM",
								"END_TIME",
								"END_TIME",
								"TIME",
								EventSchedule.INTERVAL_LIMITED_DUNGEON,
								"NOTIFIED"
								), 
						new String[]{
								String.valueOf(ScheduleTable.STATUS_ACTIVE),
								mSharedPreferences.getString("group_id", ""),
								mSharedPreferences.getString("mini_group_id", ""),
								mSharedPreferences.getString("color_id", ""),
								mSharedPreferences.getString("mini_color_id", ""),
								String.valueOf(ScheduleTable.ALARM_OFF),
								String.valueOf(System.currentTimeMillis()),
								String.valueOf(ScheduleTable.NOTIFIED_NO)
						}, 
						"TIME"
						);
			}

			// One pass keeps two lists: the latest start time not after now, with every row tied
			// on it, and the earliest start time after now, with its ties. With now 10:00 and
			// starts 9:00, 9:30, 9:30, 11:00, 12:00, the first holds both 9:30 rows and the second
			// the 11:00 row.
			Date now = new Date();
			Vector<EventSchedule> lastStartedProcessingEvent = new Vector<EventSchedule>();
			Vector<EventSchedule> firstComingEvent = new Vector<EventSchedule>();
			while (comingScheduleCursor.moveToNext()) {
				EventSchedule schedule = EventSchedule.createInstance(comingScheduleCursor);
				if(schedule.eventStartTime > now.getTime()){
					if(firstComingEvent.size() == 0){
						firstComingEvent.add(schedule);
					}else{
						if(firstComingEvent.get(0).eventStartTime > schedule.eventStartTime){
							firstComingEvent.clear();
							firstComingEvent.add(schedule);
						}else if(firstComingEvent.get(0).eventStartTime == schedule.eventStartTime){
							firstComingEvent.add(schedule);
						}else{
							// starts later than the earliest coming one, skip
						}
					}
				}else{ // already started
					if(lastStartedProcessingEvent.size() == 0){
						lastStartedProcessingEvent.add(schedule);
					}else{
						if(lastStartedProcessingEvent.get(0).eventStartTime < schedule.eventStartTime){
							lastStartedProcessingEvent.clear();
							lastStartedProcessingEvent.add(schedule);
						}else if(lastStartedProcessingEvent.get(0).eventStartTime == schedule.eventStartTime){
							lastStartedProcessingEvent.add(schedule);
						}else{
							// started earlier than the latest started one, skip
						}
					}
				}
			}
			comingScheduleCursor.close();
			
			// Without forecast only events that have already started are announced, and upcoming
			// ones wait for a later broadcast. With forecast, started events take precedence over
			// upcoming ones.
			if(enable_forecast || lastStartedProcessingEvent.size() != 0){
				Vector<EventSchedule> highlightingSchedules;
				if(lastStartedProcessingEvent.size() > 0){
					highlightingSchedules = lastStartedProcessingEvent;
				}else{
					highlightingSchedules = firstComingEvent;
				}
				// This list can be empty only with forecast on, since the started list is chosen
				// whenever it has rows.
				if(highlightingSchedules.size() > 0){
					for(EventSchedule highlightingSchedule : highlightingSchedules){
						ContentValues cv = new ContentValues();
						cv.put("NOTIFIED", ScheduleTable.NOTIFIED_YES);
						// Marking the row notified keeps it out of the non-forecast query next
						// time. Without forecast, the notice is built only when the provider
						// reports a changed row.
						int change = getContext().getContentResolver().update(
								DataProvider.SCHEDULES_CONTENT_URI
								, cv
								, String.format("%s = ?", "_id")
								, new String[]{highlightingSchedule._id}
								);
						
						if(enable_forecast || change > 0){
							Pair<String, Integer> notation = highlightingSchedule.getCasualNotationWithPrefix(context);
							
							String title = highlightingSchedule.eventName;
							// The casual notation title is used only when a mini group id is
							// stored; otherwise the plain event name is shown.
							if(mSharedPreferences.getString("mini_group_id", null) != null){
								title = notation.first;
							}
							
							nBuilder = new NotificationCompat.Builder(context)
									.setContentTitle(title)
									.setContentText(highlightingSchedule.getTimeRepresentation(context, timeFormat))
									.setSmallIcon(R.drawable.noti)
									.setContentIntent(pIntent);
							// With forecast, every highlighted event shares id 1, so the last one
							// posted replaces the others and a single ongoing notice remains.
							// Without forecast, each event uses its row id, which must parse as an
							// int, so several events show side by side.
							int notificationId = 1;
							if(!enable_forecast){
								notificationId = Integer.parseInt(highlightingSchedule._id);
							}
							result.add(new ResultPack(highlightingSchedule.eventIconUrl, notificationId, nBuilder));
							
						}
					}
				}else{
					nBuilder = new NotificationCompat.Builder(context)
							.setContentTitle(context.getString(R.string.str_empty_title))
							.setContentText(context.getString(R.string.str_empty))
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.noti))
							.setSmallIcon(R.drawable.noti)
							.setContentIntent(pIntent);
					// Id 1 is shared with the forecast notification, so each replaces the other.
					result.add(new ResultPack(1, nBuilder));
				}
			}
			
			return result;
		}
		
		@Override
		protected void onSuccess(final Vector<ResultPack> results) throws Exception {
			super.onSuccess(results);
			// An empty result, as when discovery adds nothing and forecast is off with nothing
			// started, cancels id 1 so a leftover forecast or empty notice goes away.
			if(results != null && results.size() > 0){
				for(final ResultPack result : results){
					if(result.notificationBuilderWithContent != null){
						// Packs without an icon URL, which are the discovery and empty notices,
						// are posted at once.
						if(result.imageUrlToBeAsycnDownload == null){
							pushNotificationToStatusBar(result);
						}else{
							// Width and height 0 ask Volley for an unscaled bitmap. A failed
							// download posts the notification without the icon.
							VolleySingleton.getInstance(getContext()).getRequestQueue().add(new ImageRequest(
									result.imageUrlToBeAsycnDownload,
									new Response.Listener<Bitmap>() {
								// Volley delivers the bitmap on the main thread; the builder gets
								// the icon before it is built, so the posted notice carries it.
								@Override public void onResponse(Bitmap response) {
									Log.v(TAG, "response:" + response);
									result.notificationBuilderWithContent.setLargeIcon(response);
									pushNotificationToStatusBar(result);
								}
							}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
								@Override public void onErrorResponse(VolleyError error) {
									pushNotificationToStatusBar(result);
								}
							}) {});
						}
					}
				}
			}else{
				mNotificationManager.cancel(1);
			}
		}
		
		private void pushNotificationToStatusBar(ResultPack pack){
			Notification noti = pack.notificationBuilderWithContent.build();
			// Forecast notices are ongoing, so they cannot be swiped away and are replaced on the
			// next refresh. Event notices clear on tap and get the same light, sound and vibration
			// as in handleReceive.
			noti.flags |= enable_forecast?Notification.FLAG_ONGOING_EVENT:Notification.FLAG_AUTO_CANCEL;
			if(!enable_forecast){
				noti.flags |= Notification.FLAG_SHOW_LIGHTS;
				if(mSharedPreferences.getBoolean("enable_flash", true)){
					noti.ledARGB = 0xffff00ff;
				}
				noti.ledOnMS = 300;
				noti.ledOffMS = 1000;
				if(enable_sound){
					noti.defaults = Notification.DEFAULT_SOUND;
				}
				if(enable_vibrate){
					long[] vibrate = {0, 500, 200, 100, 50, 100};
					noti.vibrate = vibrate;
				}
			}
			mNotificationManager.notify(pack.notificationId, noti);
		}
	}
	
	/**
	 * Pairs a notification builder with the id it is posted under and, for event notices, an icon
	 * URL to download before posting.
	 */
	class ResultPack{
		private ResultPack(
				int notificationId,
				NotificationCompat.Builder notificationBuilderWithContent) {
			super();
			this.notificationId = notificationId;
			this.notificationBuilderWithContent = notificationBuilderWithContent;
		}
		/**
		 * Null means the notice is posted without downloading an icon.
		 */
		String imageUrlToBeAsycnDownload = null;
		int notificationId;
		NotificationCompat.Builder notificationBuilderWithContent;
		private ResultPack(
				String imageUrlToBeAsycnDownload,
				int notificationId,
				NotificationCompat.Builder notificationBuilderWithContent) {
			super();
			this.imageUrlToBeAsycnDownload = imageUrlToBeAsycnDownload;
			this.notificationId = notificationId;
			this.notificationBuilderWithContent = notificationBuilderWithContent;
		}
		@Override
		public String toString() {
			return "ResultPack [imageUrlToBeAsycnDownload="
					+ imageUrlToBeAsycnDownload + ", notificationId="
					+ notificationId + ", notificationWithContent="
					+ notificationBuilderWithContent + "]";
		}
	}
}
