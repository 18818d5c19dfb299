/*
 * Holds one scheduled game event, built from a schedule database row by createInstance, and turns
 * its times and name into display text. getSignature hashes the name, start time and group, and
 * getRequestCode folds that hash with the start day and hour into an int. getTimeRepresentation
 * compares the current time with the start and end and uses getFormattedTime for each label.
 * rightAfter and rightBefore test whether two events with equal name, group and remark meet
 * exactly end to start.
 */
package com.garnolio.pndplus3.clawer.nodes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventSchedule {
	private static final String TAG = EventSchedule.class.getSimpleName();
	/**
	 * Five days in milliseconds (432,000,000), the upper bound isLimitedDungeon applies to
	 * durations.
	 */
	public static long INTERVAL_LIMITED_DUNGEON = 1000L*60*60*24*5; // 5d
	// basic
	public String eventName = null;
	public String eventIconUrl = null;
	public long eventStartTime = -1;
	public long eventEndTime = -1;
	public int eventType = -1;
	public String group = null;
	public String color = null;
	public String eventRemark = null;
	// auxiliary
	public Uri eventUrl = null;
	public boolean isActive = false;
	public int unread = -1;
	public int triggered = -1;
	public String _id = null;
	public boolean alertMe = true; // value = 0 represents not alert
	public int eventAlarmState = -1;
	public String hidden_category = null;
	public int reserve_normal_as = -1;
	public int reserve_bonus_as = -1;
	
	public EventSchedule(String eventName, String eventIconUrl,
			long eventStartTime, long eventEndTime, int eventType,
			String group, String color, String eventRemark, Uri eventUrl, String hidden_category) {
		super();
		this.eventName = eventName;
		this.eventIconUrl = eventIconUrl;
		this.eventStartTime = eventStartTime;
		this.eventEndTime = eventEndTime;
		this.eventType = eventType;
		this.group = group;
		this.color = color;
		this.eventRemark = eventRemark;
		this.eventUrl = eventUrl;
		// Events built directly start active; createInstance then overwrites this from the STATUS
		// column.
		this.isActive = true;
		this.hidden_category = hidden_category;
	}

	/**
	 * Reads the cursor's current row. The URI is passed as null and parsed afterwards, so a null
	 * URI column leaves eventUrl null.
	 */
	public static EventSchedule createInstance(Cursor cursor) {
		EventSchedule es= new EventSchedule(
				cursor.getString(cursor.getColumnIndex("NAME")),
				cursor.getString(cursor.getColumnIndex("THUMBNAIL")), 
				cursor.getLong(cursor.getColumnIndex("TIME")), 
				cursor.getLong(cursor.getColumnIndex("END_TIME")), 
				cursor.getInt(cursor.getColumnIndex("TYPE")), 
				cursor.getString(cursor.getColumnIndex("GROUP_ID")), 
				cursor.getString(cursor.getColumnIndex("COLOR_ID")), 
				cursor.getString(cursor.getColumnIndex("REMARK")),
				null,
				cursor.getString(cursor.getColumnIndex("HIDDEN_CATEGORY")));
		String eventUrlString = cursor.getString(cursor.getColumnIndex("URI"));
		if (eventUrlString != null) {
			es.eventUrl = Uri.parse(eventUrlString);
		}
		// ALARM is read twice: alertMe is true for any nonzero value, while eventAlarmState keeps
		// the raw number.
		es.alertMe = cursor.getInt(cursor.getColumnIndex("ALARM")) != 0;
		es.eventAlarmState = cursor.getInt(cursor.getColumnIndex("ALARM"));
		es._id = cursor.getString(cursor.getColumnIndex("_id"));
		// Only a STATUS of exactly 1 marks the event active.
		es.isActive = cursor.getInt(cursor.getColumnIndex("STATUS")) == 1;
		es.unread = cursor.getInt(cursor.getColumnIndex("UNREAD"));
		es.triggered = cursor.getInt(cursor.getColumnIndex("NOTIFIED"));
		es.reserve_normal_as = cursor.getInt(cursor.getColumnIndex("RESERVE_NORMAL_AS"));
		es.reserve_bonus_as = cursor.getInt(cursor.getColumnIndex("RESERVE_BONUS_AS"));
		return es;
	}

	@Override
	public String toString() {
		return "EventSchedule [eventName=" + eventName + ", eventIconUrl=" + eventIconUrl + ", eventStartTime="
				+ new Date(eventStartTime).toLocaleString() + ", eventEndTime=" + new Date(eventEndTime).toLocaleString() + ", eventType="
				+ eventType + ", group=" + group + ", eventRemark=" + eventRemark + ", eventUrl=" + eventUrl + ", isActive="
				+ isActive + ", unread=" + unread + ", triggered=" + triggered + ", _id=" + _id + ", alertMe=" + alertMe
				+ ", eventAlarmState=" + eventAlarmState + "]";
	}
	
	/**
	 * Builds an MD5 hex string from the name, start time and group joined as text, where a null
	 * name or group adds the literal "null". Each byte goes through Integer.toHexString without
	 * padding, so 0x0A becomes "a" and the result can be shorter than 32 characters. Returns an
	 * empty string if MD5 is unavailable.
	 */
	public String getSignature() {
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			String s = eventName + eventStartTime + group;
            m.update(s.getBytes());
            byte[] digest = m.digest();
            StringBuffer resultString=new StringBuffer();
            for (int i=0;i<digest.length;i++){
            	resultString.append(Integer.toHexString(0xFF & digest[i]));
            }
            return resultString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * rc sums each position times that hex digit's value, with getNumericValue mapping 'a' to 10.
	 * The result is day-of-month*1,000,000 + hour*10,000 + rc, read in the default time zone. For
	 * signature "3a", rc = 0*3 + 1*10 = 10, and a start on the 15th at 20:00 gives 15,200,010.
	 */
	public int getRequestCode(){
		int rc = 0;
		String sig = getSignature();
		for(int i=0; i < sig.length(); i++) rc += (i*Character.getNumericValue(sig.charAt(i))); 
		Date date = new Date(eventStartTime); 
		return 	date.getDate()*1000000 + date.getHours()*10000 + rc;
	}
	
	public long getDuration(){
		return eventEndTime - eventStartTime;
	}
	
	/**
	 * Qualifies events lasting at most five days whose type is neither a normal nor a skill
	 * dungeon; a three-day event of any other type counts.
	 */
	public boolean isLimitedDungeon(){
		return (getDuration() <= INTERVAL_LIMITED_DUNGEON && eventType != ScheduleTable.TYPE_NORMAL_DUNGEON && eventType != ScheduleTable.TYPE_SKILL_DUNGEON);
	}
	
	/**
	 * Picks one of three messages. After the end it shows when the event ended. Strictly between
	 * start and end it shows the end. Otherwise, including the exact start or end instant, it
	 * shows both start and end. In that last case the end's date label is dropped when it equals
	 * the start's, so an event starting and ending today names today once.
	 */
	public String getTimeRepresentation(Context context, SimpleDateFormat timeFormat) {
		String s = null;
		Date now = new Date();
		long millis = now.getTime();
		if (millis > eventEndTime) {
			Pair<String, String> p = getFormattedTime(context, eventEndTime, timeFormat);
			s = String.format(context.getString(R.string.str_gone), p.second);
		} else if (( millis > eventStartTime && millis < eventEndTime)) {
			Pair<String, String> p = getFormattedTime(context, eventEndTime, timeFormat);
			s = String.format(context.getString(R.string.str_playing_until_when), p.first, p.second);
		} else { 
			Pair<String, String> p1 = getFormattedTime(context, eventStartTime, timeFormat);
			Pair<String, String> p2 = getFormattedTime(context, eventEndTime, timeFormat);
			s = String.format(context.getString(R.string.str_will_start_from_when_to_when),
					p1.first, p1.second, p2.first.equals(p1.first) ? "" : " "+p2.first, p2.second);
		}
		return s;
	}
	
	/**
	 * Returns a date label plus the time prefixed with a space. Today and tomorrow match on day
	 * and month only. Any past time, or any time less than six days ahead, shows just "(E)" with
	 * the Cantonese weekday names; later times use the date_format preference, defaulting to "M/d
	 * (E)".
	 */
	static public Pair<String, String> getFormattedTime(Context context, long millis, SimpleDateFormat timeFormat) {
		Date now = new Date();
		Date tomorrow = new Date(now.getTime()+ (1000 * 60 * 60 * 24));
		Date time = new Date(millis);
		String str_date;
		if ( time.getDate() == now.getDate() && time.getMonth() == now.getMonth() ) {
			str_date = context.getString(R.string.str_today);
		} else if ( time.getDate() == tomorrow.getDate() && time.getMonth() == tomorrow.getMonth() ) {
			str_date = context.getString(R.string.str_tomorrow);
		} else {
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.TRADITIONAL_CHINESE);
			dfs.setShortWeekdays(context.getResources().getStringArray(R.array.cantonese_weekdays));
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			boolean short_alternative_within_week = (time.getTime() - now.getTime()) < (1000L*60*60*24*6);
			SimpleDateFormat date_format = new SimpleDateFormat(short_alternative_within_week ? "(E)" : sp.getString("date_format","M/d (E)"), dfs);
			str_date = date_format.format(time);
		}
		return new Pair<String, String>(str_date, " " + timeFormat.format(time));
	}
	
	/**
	 * True when es has the same content and ends at exactly the millisecond this event starts.
	 */
	public boolean rightAfter(EventSchedule es){
		if (!equalContent(es)) return false;
		return es.eventEndTime == this.eventStartTime;
	}
	
	public boolean rightBefore(EventSchedule es){
		if (!equalContent(es)) return false;
		return es.eventStartTime == this.eventEndTime;
	}
	
	/**
	 * Group and remark match when both are null or both are equal; eventName must be non-null on
	 * this instance, or equals throws.
	 */
	private boolean equalContent(EventSchedule es){
		if (!eventName.equals(es.eventName)) return false;
		if ((group != null || es.group != null) && (group == null || !group.equals(es.group)) ) return false;
		if ((eventRemark != null || es.eventRemark != null) && (eventRemark == null || !eventRemark.equals(es.eventRemark))) return false;
		return true;
	}
	
	/**
	 * The prefix uses the group, or the color when group is null, followed by a dash; with
	 * neither, the name is left unprefixed.
	 */
	public Pair<String, Integer> getCasualNotationWithPrefix(Context context) {
		String prefix = "";
		if (group != null || color != null) {
			prefix = String.format(context.getString(R.string.limit_by_group_or_color), group != null ? group : color) + "-";
		}
		Pair<String, Integer> temp = getCasualNotation(context);
		return Pair.create(prefix + temp.first, temp.second);
	}
	
	/**
	 * Each customized_dungeon entry splits on "|" into at least three tokens. The first token is
	 * matched as a substring of the event name, and the third names a gem drawable. The first
	 * matching entry wins. An unknown gem name or no match gives the noti icon, and the returned
	 * text is always eventName.
	 */
	public Pair<String, Integer> getCasualNotation(Context context) {
		String[] customized_dungeon = context.getResources().getStringArray(R.array.customized_dungeon);
		for (String s : customized_dungeon) {
			String[] tokens = s.split("\\|");
			if ( eventName.contains(tokens[0]) ) {
				int notation_id = R.drawable.noti;
				if (tokens[2].equals("gem_dark")) notation_id = R.drawable.gem_dark;
				else if (tokens[2].equals("gem_light")) notation_id = R.drawable.gem_light;
				else if (tokens[2].equals("gem_fire")) notation_id = R.drawable.gem_fire;
				else if (tokens[2].equals("gem_water")) notation_id = R.drawable.gem_water;
				else if (tokens[2].equals("gem_wood")) notation_id = R.drawable.gem_wood;
				else if (tokens[2].equals("gem_poison")) notation_id = R.drawable.gem_poison;
				return Pair.create(eventName, notation_id);
			}
		}
		return Pair.create(eventName, R.drawable.noti);
	}

}
