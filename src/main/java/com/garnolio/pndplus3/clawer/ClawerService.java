/*
 * Refreshes the local schedule table from remote feeds each time this intent service receives an
 * intent, holding the application-wide lock for the whole run. It first reads the XML timetable
 * and suspends the rows built from it. Then it decides whether to fetch the JSON stage list, and
 * feeds every stage and event through insertOrUpdateScheduleInProvider. Next it reads the zap XML
 * feed, keeps day events inside the configured window, matches each to a stored hidden dungeon by
 * name and stores a bonus or god row. Start and end broadcasts carrying one random session id
 * frame the run, and preferences record its outcome and time.
 */
package com.garnolio.pndplus3.clawer;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.clawer.nodes.skyozora.StageJson;
import com.garnolio.pndplus3.clawer.nodes.skyozora.Timetable;
import com.garnolio.pndplus3.clawer.nodes.zap.Item;
import com.garnolio.pndplus3.clawer.nodes.zap.ZapRoot;
import com.garnolio.pndplus3.padex.DownloadPetGalleryTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import roboguice.inject.InjectResource;
import roboguice.service.RoboIntentService;

public class ClawerService extends RoboIntentService {
	private static final String TAG = "ClawerService";
	/**
	 * Base address whose authority is written as SOURCE for timetable and stage rows and as
	 * PREF_LAST_UPDATE_AUTHORITY; stage URIs are built by appending "stage" and the stage name to
	 * it.
	 */
	private static final String DATA_SOURCE_PROVIDER_URL = "http://pad.skyozora.com/";
	
	/**
	 * Boolean intent extra; when true the stage list is fetched even if the counts below would not
	 * require it.
	 */
	public static final String EXTRA_REQUIRED_FULL_UPDATE = "EXTRA_REQUIRED_FULL_UPDATE";
	
	@InjectResource(R.array.test_case) String[] test_case;
	@InjectResource(R.array.exclusive_bonus_dragon) String[] exclusive_bonus_dragon;
	@InjectResource(R.array.pref_default_alarm_default) 	String[] pref_default_alarm_default;
	
	/**
	 * Regex whose matches are deleted from both names before the loose comparison in
	 * matchZapEventNameToSkyozoraInventory.
	 */
	@InjectResource(R.string.regex_replace_dungeon_map_from_zap_to_skyozora) String regex_replace_dungeon_map_from_zap_to_skyozora;
	@InjectResource(R.string.desktop_ua) String desktop_ua;
	@InjectResource(R.string.skyozora_normal_dungeon) String skyozora_normal_dungeon;
	@InjectResource(R.string.skyozora_skill_dungeon) String skyozora_skill_dungeon;
	@InjectResource(R.string.skyozora_sudden_dungeon) String skyozora_sudden_dungeon;
	@InjectResource(R.string.skyozora_hidden_god_dungeon) String skyozora_hidden_god_dungeon;
	@InjectResource(R.string.skyozora_hidden_god_2_dungeon) String skyozora_hidden_god_2_dungeon;
	@InjectResource(R.string.skyozora_weekday_dungeon) String skyozora_weekday_dungeon;
	@InjectResource(R.string.skyozora_activity_dungeon) String skyozora_activity_dungeon;
	
	@Inject SharedPreferences mSharedPreferences;
	@Inject AlarmManager mAlarmManager;
	
	/**
	 * The string is the name IntentService gives its worker thread; intents are handled there one
	 * at a time.
	 */
	public ClawerService() {
		super("com.garnolio.pndplus.UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other code synchronized on the same application instance waits until this whole
		// refresh ends, so database reads elsewhere do not see a half-finished import.
		synchronized (PuzzleAlarmDBApp.getInstance()) {
			Log.v(TAG, "reason: " + intent.getStringExtra("reason"));
			
			// Returns before the start broadcast is sent, so listeners get neither a start nor an
			// end event when no account type is set.
			if (mSharedPreferences.getString("account_type", null) == null)
				return;
			
			Random r = new Random();
			// The same id goes into the start and end broadcasts so a receiver can pair them.
			final long sessionId = r.nextLong();
			onBroadcastStartState(sessionId);
			Log.v(TAG, "onHandleIntent");
			

			try {
				// Connect timeout is 3 s and read timeout 30 s; this client is used only for the
				// stage list request.
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 3000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				
				boolean isFullUpdating = intent.getBooleanExtra(EXTRA_REQUIRED_FULL_UPDATE, false);
				
				boolean newDiscovery = false;

				Serializer serializer = new Persister();
				Timetable timetable_from_skyozora = null;
				
				try {
					// The timetable is read first because its dungeon count decides below whether
					// the full stage list must be fetched.
					URL url = new URL("https://data-mirror.example/data/timetable.xml?q=" + PuzzleAlarmDBApp.getSeq());
					HttpURLConnection connection =  (HttpURLConnection)url.openConnection();
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(5000);
					connection.connect();

				    // Strips a leading UTF-8 byte order mark before the XML parser sees the text;
				    // the reader itself decodes with the platform default charset.
				    InputStreamReader in = new InputStreamReader( 
				            new BOMInputStream(
				            		connection.getInputStream(), 
				                    false,
				                    ByteOrderMark.UTF_8 ));
				    
					BufferedReader buff = new BufferedReader(in);
					// readLine drops line terminators, so "\n" is added back to keep the XML text
					// intact.
					StringBuffer text = new StringBuffer();
					for (;;) {
						String line = buff.readLine();
						if (line == null) break;
						text.append(line + "\n");
					}
					buff.close();
					connection.disconnect();
					
					try {
						timetable_from_skyozora = serializer.read(Timetable.class, text.toString());
						if (timetable_from_skyozora != null)  {
							// suspend all timetable-based schedules before re-importing them
							ContentValues cv = new ContentValues();
							cv.put("STATUS", ScheduleTable.STATUS_SUSPENDED);
							// Runs only when parsing succeeded, so a bad timetable leaves existing
							// rows active; rows re-imported below get STATUS from isActive again,
							// and rows missing from the new timetable stay suspended.
							int suspendedRecords = getContentResolver().update(
									DataProvider.SCHEDULES_CONTENT_URI, cv, 
									String.format("%s = ? or %s = ? or %s = ? or %s = ? or %s = ? or %s = ?", "TYPE","TYPE","TYPE","TYPE","TYPE","TYPE"), 
									new String[]{String.valueOf(ScheduleTable.TYPE_METAL_DRAGON),String.valueOf(ScheduleTable.TYPE_GOD),
											String.valueOf(ScheduleTable.TYPE_SPECIAL_DUNGEON),String.valueOf(ScheduleTable.TYPE_DUMMY),String.valueOf(ScheduleTable.TYPE_DRAW_UP),String.valueOf(ScheduleTable.TYPE_MAGIC_STONE)});
							Log.v(TAG, "suspendedRecords: " + suspendedRecords);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onBroadcastToast(R.string.error_msg_invalid_timetable_from_skyozora);
					}
					
					final int mTotalDungeonsAvailableInSkyozora = (timetable_from_skyozora != null)?timetable_from_skyozora.getTotalDungeonsAvailable():0;
					Log.v(TAG, "mTotalDungeonsAvailableInSkyozora: " + mTotalDungeonsAvailableInSkyozora);
					Cursor dungeon_hidden_in_more_cursor = getContentResolver().query(
							DataProvider.SCHEDULES_CONTENT_URI, null,
							String.format("not %s is null", "HIDDEN_CATEGORY"), null, null);
					// Counts stored rows that carry a HIDDEN_CATEGORY, i.e. stages imported from
					// the stage list.
					final int dungeon_hidden_in_more = dungeon_hidden_in_more_cursor.getCount();
					dungeon_hidden_in_more_cursor.close();
					// Example: the timetable reports 120 dungeons while 118 rows have a category,
					// so 120 > 118 forces the stage fetch; it is also forced when the intent asks,
					// the timetable is null, or the hidden_cats preference is shorter than 5
					// characters.
					isFullUpdating = (timetable_from_skyozora == null || isFullUpdating || mTotalDungeonsAvailableInSkyozora > dungeon_hidden_in_more || mSharedPreferences.getString("hidden_cats", "").length() < 5);
					if (isFullUpdating) {
						HttpGet get = new HttpGet("https://data-mirror.example/data/stage.json?q=" + PuzzleAlarmDBApp.getSeq());
						HttpResponse response = httpclient.execute(get);
					
						HttpEntity resEntity = response.getEntity();
					
					    String result = EntityUtils.toString(resEntity, "UTF-8");
				
						GsonBuilder gsonBuilder = new GsonBuilder();
		                // The stage deserializer is handed this service as its context.
		                gsonBuilder.registerTypeAdapter(StageJson.class, new StageJson.StageDeserializer(this));
		                gsonBuilder.registerTypeAdapter(StageJson.DungeonSummary.class, new StageJson.DungeonSummaryDeserializer());
		                Gson gson = gsonBuilder.create();
		                
		                StageJson dungeon_from_skyozora = gson.fromJson(result, StageJson.class);
					    
						try {
							ContentValues cv = new ContentValues();
							cv.put("STATUS", ScheduleTable.STATUS_SUSPENDED);
							// All hidden dungeons are suspended first, so stages absent from the
							// new list stay suspended while listed ones are re-stored.
							int suspendedRecords = getContentResolver().update(
									DataProvider.SCHEDULES_CONTENT_URI, cv, 
									String.format("%s = ?", "TYPE"), 
									new String[]{String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON)});
							Log.v(TAG, "suspendedRecords: " + suspendedRecords);
							// j is the stage's position in the list; it is passed where the zap
							// branch passes the period end, so it is stored as END_TIME and keeps
							// the list order.
							int j = 0;
							for (StageJson.DungeonSummary summary : dungeon_from_skyozora.dungeons) {
								// appendPath percent-encodes the stage name, so names with spaces
								// or slashes still give one path segment.
								Uri dungeonUri = Uri.parse(DATA_SOURCE_PROVIDER_URL).buildUpon().appendPath("stage").appendPath(summary.name).build();
								try {
									EventSchedule schedule = new EventSchedule(summary.name, summary.thumbnail, 0L, j, ScheduleTable.TYPE_HIDDEN_DUNGEON, null, null, null, dungeonUri, summary.hidden_category);
									
									// Only a newly inserted row returns true; updating an existing
									// stage does not count as a discovery.
									if (insertOrUpdateScheduleInProvider(schedule, Uri.parse(DATA_SOURCE_PROVIDER_URL).getAuthority())) 
										newDiscovery = true;
								} catch (Exception e) {
									e.printStackTrace();
								}
								j++;
							}
							
							// The app version name and time of the last completed full update are
							// saved only after the loop finishes without an exception escaping it.
							PackageInfo myAppPkgInfo = getPackageManager().getPackageInfo(PuzzleAlarmDBApp.class.getPackage().getName(), 0);
							mSharedPreferences.edit().putString("PREF_LAST_FULL_UPDATE", myAppPkgInfo.versionName)
														 .putLong("PREF_LAST_FULL_UPDATE_TIME", System.currentTimeMillis())
														 .commit();
							Log.v(TAG, "isFullUpdating: set " + myAppPkgInfo.versionName );
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (timetable_from_skyozora != null) {
					    // One timetable event can produce several schedules; a null or empty list
					    // is skipped.
					    for (Timetable.IShortEvent event : timetable_from_skyozora.dungeons.events) {
					    	List<EventSchedule> es = event.createEventSchedules(this);
					    	if (es == null || es.size() == 0) continue;
					    	
							for (EventSchedule schedule : es) {
								if (insertOrUpdateScheduleInProvider(schedule, Uri.parse(DATA_SOURCE_PROVIDER_URL).getAuthority())) 
									newDiscovery = true;
							}
					    }
						
					    // Each activity gives at most one schedule; null means it produced none
					    // and is skipped.
					    for (Timetable.SkyozoraActivity activity : timetable_from_skyozora.activities) {
						    Log.v(TAG, "activity: " + activity);
					    	EventSchedule es = activity.createEventSchedule(this);
					    	if (es == null) continue;
					    		
					    	if (insertOrUpdateScheduleInProvider(es, Uri.parse(DATA_SOURCE_PROVIDER_URL).getAuthority())) 
								newDiscovery = true;
					    }
					}
				} catch (Exception e) {
					// Timetable, stage-list and import errors end here, so the zap feed below is
					// still processed and the run can still be recorded as successful.
					e.printStackTrace();
				}
				
				// The current time in the query makes each request URL differ.
				URL url = new URL("http://pad.zap.jp.net/event_new.xml?_=" +  System.currentTimeMillis());
				Log.v(TAG, "zap_url: " + url);
				HttpURLConnection connection =  (HttpURLConnection)url.openConnection();
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(5000);
				connection.setRequestProperty("Referer", "http://pad.zap.jp.net/");
				connection.connect();
				// Unlike the timetable, this stream has no byte order mark handling and is decoded
				// with the platform default charset.
				InputStreamReader in = new InputStreamReader((InputStream)connection.getContent());
				BufferedReader buff = new BufferedReader(in);
				StringBuffer text = new StringBuffer();
				for (;;) {
					String line = buff.readLine();
					if (line == null) break;
					text.append(line + "\n");
				}
				buff.close();
				connection.disconnect();
				
				Date today = new Date();
				today.setHours(0);today.setMinutes(0);today.setSeconds(0);
				// Local midnight of the current day; events that ended before it are dropped.
				long lowerBound = today.getTime();
				// With future_max "3": midnight + 3 × 86,400,000 − 3,600,000 = 255,600,000 ms,
				// i.e. 23:00 two days later; a non-numeric preference throws here and marks the
				// run failed.
				long upperBound = today.getTime() + 86400000L * Integer.parseInt(mSharedPreferences.getString("future_max", "3")) 
																					- 3600000L;
				ZapRoot zapRoot = serializer.read(ZapRoot.class, text.toString());
				
				// An item is kept only if it is a day event with a period and non-blank contents,
				// and its period overlaps the window, i.e. it ends on or after lowerBound and
				// starts on or before upperBound.
				for (Item item : zapRoot.items) {
					if (!item.isDayEvent()) continue;
					
					Pair<Date, Date>  period = item.getEventPeriod(this);
					if (period == null) continue;
					if (item.contents.trim().equals("")) continue;
					
					if (period.second.getTime() < lowerBound) continue;
					if (period.first.getTime() > upperBound) continue;
					
					// Name, icon and URL come from the matched stored hidden dungeon; items with
					// no match are only logged.
					EventSchedule referenceSchedule = matchZapEventNameToSkyozoraInventory(item);
					
					if (referenceSchedule != null) 
					try {
						// Stored as TYPE_BONUS when the item is a bonus record, otherwise as
						// TYPE_GOD, with the item's remark and the zap host's authority as SOURCE.
						EventSchedule bonusSchedule = new EventSchedule(
								referenceSchedule.eventName, 
								referenceSchedule.eventIconUrl, 
								period.first.getTime(), 
								period.second.getTime(),
								item.isBonusRecord()?ScheduleTable.TYPE_BONUS:ScheduleTable.TYPE_GOD,
								null,
								null,
								item.getRemark(this),
								referenceSchedule.eventUrl,
								null);
						if (insertOrUpdateScheduleInProvider(bonusSchedule, Uri.parse("http://pad.zap.jp.net/").getAuthority())) 
							newDiscovery = true;
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					} else {
						Log.v(TAG, "unmatch: " + item);
					}
				}
				
				// Pet counts are compared only when the timetable parsed, since the total comes
				// from it.
				if (timetable_from_skyozora != null) {
					Cursor pets_in_database_cursor = getContentResolver().query(
							DataProvider.PETS_CONTENT_URI, null,
							null, null, null);
					final int pets_in_database = pets_in_database_cursor.getCount();
					pets_in_database_cursor.close();
					
					final int mTotalPetsAvailable = timetable_from_skyozora.getTotalPetsAvailable();
					// Example: the timetable reports 1500 pets and the table holds 1480, so the
					// total is saved and, if sync_padex_for_new_pets is on, the gallery download
					// starts.
					if (mTotalPetsAvailable > pets_in_database) {
						mSharedPreferences.edit()
											.putInt("PREF_TOTAL_PETS_AVAILABLE", mTotalPetsAvailable)
											.commit();
						
						if (mSharedPreferences.getBoolean("sync_padex_for_new_pets", false))	{
							new DownloadPetGalleryTask(this).execute();
						}
					}
				}
						
				// Reached only if nothing after the timetable block threw, so a failed timetable
				// alone still records success.
				mSharedPreferences.edit()
									.putBoolean("PREF_LAST_UPDATE_RESULT", true)
									.putString("PREF_LAST_UPDATE_AUTHORITY", DATA_SOURCE_PROVIDER_URL)
									.putLong("PREF_LAST_UPDATE_TIME", System.currentTimeMillis())
									.commit();
				
				Log.v(TAG, "newDiscovery: " + newDiscovery);
				// Observers are told only when at least one row was inserted; updates alone send
				// no change notice.
				if (newDiscovery) getContentResolver().notifyChange(DataProvider.SCHEDULES_CONTENT_URI, null);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Only the result flag is written on failure; the last update time keeps its
				// previous value.
				mSharedPreferences.edit().putBoolean("PREF_LAST_UPDATE_RESULT", false).commit();
				Log.v(TAG, "failed");
			}
			Log.v(TAG, "onHandleIntent");
			// Sent on both the success and failure paths, but not after the early return for a
			// missing account type.
			onBroadcastEndState(sessionId);
		}
	}
	
	/**
	 * Scans every stored hidden dungeon: an exact name match wins and stops the scan; otherwise
	 * the last row in cursor order whose name is contained in the item's name, raw or trimmed, is
	 * returned; null if none match.
	 */
	private EventSchedule matchZapEventNameToSkyozoraInventory(Item item) {
		String itemName = item.getSkyozoraName(this);
		// Trimming removes every regex match and all spaces, so names that differ only in spacing
		// or in those parts still compare as contained.
		String trimmedItemName = itemName.replaceAll(regex_replace_dungeon_map_from_zap_to_skyozora, "").replace(" ", "");
		EventSchedule ret = null, retSecond = null;
		Cursor c = getContentResolver().query(
				DataProvider.SCHEDULES_CONTENT_URI, null,
				String.format("%s=?", "TYPE"), 
				new String[]{String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON)}, 
				null);
		// An empty cursor skips the loop and returns null.
		if (c.getCount() > 0){
			c.moveToFirst();
			do {
				String scheduleName = c.getString(c.getColumnIndex("NAME"));
				String trimmedScheduleName = scheduleName.replaceAll(regex_replace_dungeon_map_from_zap_to_skyozora, "").replace(" ", "");
				if (scheduleName.equals(itemName)) {
					ret = EventSchedule.createInstance(c);
					break;
				} else if (itemName.contains(scheduleName) || trimmedItemName.contains(trimmedScheduleName)) {
					// Example: an item named "Stage A Special" contains a row named "Stage A", so
					// that row is kept as a fallback while scanning continues for an exact match.
					retSecond = EventSchedule.createInstance(c);
				}
			} while (c.moveToNext());
		}
		c.close();
		return ((ret != null) ? ret : retSecond);
	}
	
	/**
	 * Returns true only when a new row is inserted; an existing single match is updated and
	 * returns false.
	 */
	private boolean insertOrUpdateScheduleInProvider(EventSchedule schedule, String source) {
		ContentValues values = new ContentValues();
		values.put("NAME", schedule.eventName);
		values.put("TIME", schedule.eventStartTime);
		values.put("END_TIME", schedule.eventEndTime);
		values.put("GROUP_ID", schedule.group);
		values.put("COLOR_ID", schedule.color);
		values.put("THUMBNAIL", schedule.eventIconUrl);
		values.put("TYPE", schedule.eventType);
		values.put("REMARK", schedule.eventRemark);
		if (schedule.eventUrl != null) values.put("URI", schedule.eventUrl.toString());
		if (schedule.hidden_category != null) values.put("HIDDEN_CATEGORY", schedule.hidden_category.toString());
		values.put("STATUS", (schedule.isActive)?ScheduleTable.STATUS_ACTIVE:ScheduleTable.STATUS_SUSPENDED);
		values.put("SOURCE", source);
		
		// A row matches when its NAME and GROUP_ID agree (a null stored GROUP_ID matches any
		// group) and its END_TIME or, for hidden dungeons, its HIDDEN_CATEGORY agrees. It must
		// also have the same TYPE or the same start time, end time and remark. A null remark is
		// compared as "" and a null group or category as the text "null".
		Cursor c = getContentResolver().query(
				DataProvider.SCHEDULES_CONTENT_URI, null,
				String.format("(%s=? or ( %s=? and %s=? )) and %s=? and (%s=? or (%s=? and %s=? and %s=?)) and (%s=? or %s is null)", 
						"END_TIME",
						
						"TYPE",
						"HIDDEN_CATEGORY",
						
						"NAME",

						"TYPE",
						"TIME", "END_TIME", "REMARK", 
						"GROUP_ID", "GROUP_ID"), 
				new String[]{
						String.valueOf(schedule.eventEndTime), 
						
						String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON),
						String.valueOf(schedule.hidden_category),
						
						schedule.eventName, 
						
						String.valueOf(schedule.eventType),
						String.valueOf(schedule.eventStartTime), String.valueOf(schedule.eventEndTime), (schedule.eventRemark != null)?schedule.eventRemark:"", 
						(schedule.group != null)?schedule.group:"null"
				}, 
				null);
		
		final int numOfRecords = c.getCount();
		boolean oldRecord = numOfRecords > 0;
		c.close();
		// Several matching rows are all deleted and oldRecord is cleared, so the duplicates are
		// replaced by one freshly inserted row.
		if (oldRecord && numOfRecords > 1) {
			getContentResolver().delete(
					DataProvider.SCHEDULES_CONTENT_URI, 
					String.format("(%s=? or ( %s=? and %s=? )) and %s=? and (%s=? or (%s=? and %s=? and %s=?)) and (%s=? or %s is null)", 
							"END_TIME",
							
							"TYPE",
							"HIDDEN_CATEGORY",
							
							"NAME",

							"TYPE",
							"TIME", "END_TIME", "REMARK", 
							"GROUP_ID", "GROUP_ID"),
					new String[]{
							String.valueOf(schedule.eventEndTime), 
							
							String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON),
							String.valueOf(schedule.hidden_category),
							
							schedule.eventName, 
							
							String.valueOf(schedule.eventType),
							String.valueOf(schedule.eventStartTime), String.valueOf(schedule.eventEndTime), (schedule.eventRemark != null)?schedule.eventRemark:"", 
							(schedule.group != null)?schedule.group:"null"});
			oldRecord = false;
		}
		if (oldRecord) {
			// ALARM, UNREAD and NOTIFIED are not in values, so updates keep the values already
			// stored on the row. The row is matched as the lookup above found it, so a type 8
			// stage that moved in the list (a new END_TIME) is rewritten too.
			getContentResolver().update(
					DataProvider.SCHEDULES_CONTENT_URI, values, 
					String.format("(%s=? or ( %s=? and %s=? )) and %s=? and (%s=? or (%s=? and %s=? and %s=?)) and (%s=? or %s is null)", 
							"END_TIME",
							"TYPE", "HIDDEN_CATEGORY",
							"NAME", 
							
							"TYPE",
							"TIME", "END_TIME", "REMARK", 
							"GROUP_ID", "GROUP_ID"),
					new String[]{
							String.valueOf(schedule.eventEndTime), 
							String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON), String.valueOf(schedule.hidden_category),
							schedule.eventName, 
							
							String.valueOf(schedule.eventType),
							String.valueOf(schedule.eventStartTime), String.valueOf(schedule.eventEndTime),(schedule.eventRemark != null)?schedule.eventRemark:"", 
							(schedule.group != null)?schedule.group:"null"
					});
		} else {
			// Only limited dungeons can start with the alarm on; all other new rows get ALARM_OFF.
			if (schedule.isLimitedDungeon()) {
				Set<String> alarm_on_type = new HashSet<String>(Arrays.asList(pref_default_alarm_default));
				// The saved default_alarm_type set wins; the resource array is used only when the
				// preference was never stored. The event type is checked as its decimal string.
				alarm_on_type = mSharedPreferences.getStringSet("default_alarm_type", alarm_on_type);
				if (alarm_on_type.contains(String.valueOf(schedule.eventType))) {
					values.put("ALARM", ScheduleTable.ALARM_ON);
				} else {
					values.put("ALARM", ScheduleTable.ALARM_OFF);
				}
			} else {
				values.put("ALARM", ScheduleTable.ALARM_OFF);
			}
			// New rows start unread and not yet notified; updates above never reset these.
			values.put("UNREAD", ScheduleTable.UNREAD_YES);
			values.put("NOTIFIED", ScheduleTable.NOTIFIED_NO);
			getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, values);
			return true;
		}
		return false;
	}
	
	/**
	 * Tells receivers a refresh run has begun; the matching end broadcast carries the same session
	 * id.
	 */
	private void onBroadcastStartState(long sessionId) {
		Intent startProgressIntent = new Intent("ACTION_CLAWER_START");
		startProgressIntent.putExtra("EXTRA_SESSION_ID", sessionId);
		sendBroadcast(startProgressIntent);
	}

	private void onBroadcastEndState(long sessionId) {
		Intent endProgressIntent = new Intent("ACTION_CLAWER_END");
		endProgressIntent.putExtra("EXTRA_SESSION_ID", sessionId);
		sendBroadcast(endProgressIntent);
	}

	/**
	 * Broadcasts the message string resource id so a receiver can show it.
	 */
	private void onBroadcastToast(int msg) {
		Intent toastIntent = new Intent("ACTION_CLAWER_TOAST");
		toastIntent.putExtra("EXTRA_SESSION_ID", msg);
		sendBroadcast(toastIntent);
	}
	
    Date today = new Date();
    
    SimpleDateFormat hour12pattern = new SimpleDateFormat("KKaa", Locale.ENGLISH);
}
