/*
 * Represents one attribute-only item element and derives the values the app needs from it: a
 * rewritten name, type tests, a bonus flag, a start/end period and a remark with wording
 * substitutions. The period logic reads start as a month/day in the current year at GMT+9 and
 * adjusts it using the time attribute. The name and remark rewrites are driven by string arrays in
 * app resources, so their effect depends on those resources.
 */
package com.garnolio.pndplus3.clawer.nodes.zap;

import android.content.Context;
import android.util.Pair;

import com.garnolio.pndplus3.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Item
{
	private static final String TAG = "Item";
	
	/**
	 * type and name are required, so deserialization fails if either is absent; the other
	 * attributes may be null.
	 */
	@Attribute
	private String type;
	@Attribute
	private String name;
	@Attribute(required = false)
	private String time;
	@Attribute(required = false)
	private String start;
	@Attribute(required = false)
	private String end;
	@Attribute(required = false)
	public String contents;
	
	@Override
	public String toString()
	{
		return "ZapItem ["
				+ "type=" + type + ", name=" + name + ", time=" + time
				+ ", start=" + start + ", end=" + end + ", contents=" + contents + "]";
	}
	
	public String getSkyozoraName(Context context)
	{
		String[] zap_to_skyozora_names = context.getResources().getStringArray(R.array.zap_to_skyozora_name);
		String result = this.name;
		
		for(String str: zap_to_skyozora_names)
		{
			// Each entry has the form from|to, and the pipe is escaped because split takes a
			// regex. Pairs apply in array order to the running result, so a later pair can rewrite
			// text an earlier pair produced.
			String[] token = str.split("\\|");
			result = result.replace(token[0], token[1]);
		}
		
		return result;
	}
	
	public boolean isDayEvent()
	{
		return this.type.equals("day");
	}
	
	public boolean isNDayEvent()
	{
		return this.type.equals("dan");
	}
	
	public boolean isBonusRecord()
	{
		return this.contents != null && !this.contents.equals("");
	}
	
	public boolean isBonusDragon(Context context)
	{
		String zap_bouns_dragon_keyword = context.getString(R.string.zap_bouns_dragon_keyword);
		return (this.name != null && this.name.contains(zap_bouns_dragon_keyword));
	}
	
	public Pair<Date, Date> getEventPeriod(Context context)
	{
		try
		{
			String zap_time_short_form = context.getString(R.string.zap_time_short_form);
			
			// start holds a month/day without a year; the device's current year is prefixed, so
			// the same start reads as a different date in another year.
			SimpleDateFormat zap_schedule_sdf = new SimpleDateFormat("yyyy M/dd");
			zap_schedule_sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
			
			Calendar now = Calendar.getInstance();
			
			Calendar c_start = Calendar.getInstance();
			c_start.setTime(zap_schedule_sdf.parse(String.format("%d %s", now.get(Calendar.YEAR), this.start)));
			
			// Default end is one day after the parsed start, so the item spans its whole day. It
			// is copied before the branch below, so moving the start does not move this end.
			Calendar c_end = Calendar.getInstance();
			c_end.setTime(c_start.getTime());
			
			c_end.add(Calendar.DATE, 1);
			
			// A null time throws here and the catch returns null. A suffix marker sets the start
			// clock time, and a prefix marker sets the end.
			if(!this.time.equals(""))
			{
				if(this.time.endsWith(zap_time_short_form))
				{
					SimpleDateFormat zap_time_sdf = new SimpleDateFormat("yyyy M/d k:mm");
					zap_time_sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
					
					//time field example: 20:00ÖÁ
					
					c_start.setTime(zap_time_sdf.parse(String.format("%d %s %s", now.get(Calendar.YEAR), this.start, this.time.replace(zap_time_short_form, ""))));
				}
				else if(this.time.startsWith(zap_time_short_form))
				{
					//time field example: ÖÁ17:00, ÖÁ7/31
					
					if(this.time.contains(":"))
					{
						SimpleDateFormat zap_time_sdf = new SimpleDateFormat("yyyy M/d k:mm");
						zap_time_sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
						
						// Clock-time end on the start's own day; for example, the marker followed
						// by 17:00 ends at 17:00 GMT+9 of that day.
						c_end.setTime(zap_time_sdf.parse(String.format("%d %s %s", now.get(Calendar.YEAR), this.start, this.time.replace(zap_time_short_form, ""))));
					}
					else if(this.time.contains("/"))
					{
						SimpleDateFormat zap_time_sdf = new SimpleDateFormat("yyyy M/d");
						zap_time_sdf.setTimeZone(TimeZone.getTimeZone("GMT+09:00"));
						
						// Date-only end, parsed as midnight GMT+9 at the start of the named day in
						// the current year.
						c_end.setTime(zap_time_sdf.parse(String.format("%d %s", now.get(Calendar.YEAR), this.time.replace(zap_time_short_form, ""))));	
					}
				}
			}
			
			return Pair.create(c_start.getTime(), c_end.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getRemark(Context context)
	{
		String[] japanese_wordings = context.getResources().getStringArray(R.array.japanese_wordings);
		String[] cantonese_wordings = context.getResources().getStringArray(R.array.cantonese_wordings);
		
		// Falls back to name only when contents is null; an empty contents is kept as is.
		String event_remark = (this.contents != null) ? this.contents : this.name;
		for(int i = 0; i < japanese_wordings.length && i < cantonese_wordings.length;  ++i)
		{
			// matches requires the whole remark to fit the pattern, and replaceAll then treats the
			// paired entry as a replacement string where $ group references apply. Pairs run in
			// order over the evolving text, and extra entries in the longer array are ignored.
			if(event_remark.matches(japanese_wordings[i])) 
			{
				event_remark = event_remark.replaceAll(japanese_wordings[i], cantonese_wordings[i]);
			}
		}
		
		return event_remark;
	}
}
