/*
 * Maps a timetable XML document into objects and turns its event entries into EventSchedule rows.
 * Activities carry one time range each. The dungeons element holds a mixed list of Kourin and
 * Dungeon entries behind IShortEvent, so callers can walk it and call createEventSchedules without
 * knowing which kind each entry is. Each converter reads times as yyyyMMddHHmm at UTC+8 and
 * rewrites href onto a fixed http host. Each also looks up a hidden-dungeon row of the same name
 * in the schedules content provider to copy a reserve value, leaving -1 when no row matches.
 * Failures are printed and reported as null rather than thrown.
 */
package com.garnolio.pndplus3.clawer.nodes.skyozora;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * Lenient root: unknown elements are ignored and every mapped child is optional, so any field may
 * stay null after parsing.
 */
@Root(strict = false)
public class Timetable
{
	@ElementList(required = false)
	public List<SkyozoraActivity> activities;
	
	/**
	 * Kept as raw element text; getTotalPetsAvailable converts it on each call.
	 */
	@Element(required = false)
	public String total_pets_available;
	
	@Element(required = false)
	public String total_dungeons_available;
	
	@Element(required = false)
	public Dungeons dungeons;
	
	/**
	 * Parses the raw text on each call, so an absent element (null) or a non-decimal value
	 * surfaces as NumberFormatException to the caller rather than a default.
	 */
	public int getTotalPetsAvailable()
	{
		return Integer.parseInt(total_pets_available);
	}
	
	public int getTotalDungeonsAvailable()
	{
		return Integer.parseInt(total_dungeons_available);
	}
	
	@Override
	public String toString()
	{
		return "Timetable ["
				+ "total_pets_available=" + total_pets_available + ", total_dungeons_available=" + total_dungeons_available
				+ ", dungeons=" + dungeons + ", activities=" + activities + "]";
	}
	
	@Root(strict = false)
	public static class Dungeons 
	{
		/**
		 * Inline union: kourin and dungeon child elements go straight into one list in document
		 * order, with no wrapping list element, and each is built as the class matching its tag.
		 */
		@ElementListUnion({ 
			  @ElementList(entry = "kourin", inline = true, type = Kourin.class),
			  @ElementList(entry = "dungeon", inline = true, type = Dungeon.class)
			})
		public List<IShortEvent> events;

		@Override
		public String toString()
		{
			return "Dungeons ["
					+ "events=" + events + "]";
		}
		
	}
	
	/**
	 * Shared entry point for the dungeons list; an implementation may return several schedules for
	 * one entry, or null when conversion fails.
	 */
	public interface IShortEvent
	{
		public List<EventSchedule> createEventSchedules(Context context);
	}
	
	@Root(strict = false)
	public static class SkyozoraActivity
	{
		/**
		 * Minute-precision format for start and end; once the method sets the zone to UTC+8, a
		 * value whose hour digits read 15 becomes 07:00 UTC.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		
		@Element(required = false)
		public String start;
		
		@Element(required = false)
		public String end;

		@Element(required = false)
		public String name;
		
		@Element(required = false)
		public String thumbnail;
		
		@Element(required = false)
		public String href;

		@Override
		public String toString()
		{
			return "SkyozoraActivity ["
					+ "start=" + start + ", end=" + end
					+ ", name=" + name + ", thumbnail=" + thumbnail + ", href=" + href + "]";
		}
		
		/**
		 * Returns null when start or end is missing or cannot be parsed.
		 */
		public EventSchedule createEventSchedule(Context context)
		{
			try
			{
				// Keeps the path and query of href but forces the scheme and host, so a relative
				// link such as /a/b resolves on the fixed site.
				Uri uri = Uri.parse(href).buildUpon().authority("pad.skyozora.com").scheme("http").build();
				
				// Default type; the three keyword passes below run in sequence and each hit
				// overwrites it. Stone keywords therefore win over draw keywords, which win over
				// test keywords, so a name holding both a draw and a stone keyword ends up
				// TYPE_MAGIC_STONE.
				int type = ScheduleTable.TYPE_SPECIAL_DUNGEON;
				
				// A null name makes contains throw NullPointerException, which the catch below
				// turns into a null result.
				String[] test_activity_keywords = context.getResources().getStringArray(R.array.test_activity);
				for(final String keyword: test_activity_keywords)
				{
					if(this.name.contains(keyword))
					{
						type = ScheduleTable.TYPE_DUMMY;
						break;
					}
				}
				
				String[] activity_draw_up_keywords = context.getResources().getStringArray(R.array.draw_activity);
				for(final String keyword: activity_draw_up_keywords)
				{
					if(this.name.contains(keyword))
					{
						type = ScheduleTable.TYPE_DRAW_UP;
						break;
					}
				}
				
				
				String[] stone_activity_keywords = context.getResources().getStringArray(R.array.stone_activity);
				for(final String keyword: stone_activity_keywords)
				{
					if(this.name.contains(keyword))
					{
						type = ScheduleTable.TYPE_MAGIC_STONE;
						break;
					}
				}
				
				// Must run before the parse calls below, or start and end would be read in the
				// device zone.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
				// Only the first matching row is read when several share the name, and ras stays
				// -1 when none does.
				Cursor c = context.getContentResolver().query(DataProvider.SCHEDULES_CONTENT_URI, null, String.format("%s=? and %s=?", "TYPE", "NAME"), new String[] {String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON), this.name}, null);
				int ras = -1;
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					ras = c.getInt(c.getColumnIndex("RESERVE_NORMAL_AS"));
				}
				c.close();
				
				// Passes an empty string in the slot where Kourin passes hogyoku and Dungeon
				// passes remark, with group and element left null.
				EventSchedule schedule = new EventSchedule(this.name, thumbnail, this.sdf.parse(start).getTime(), this.sdf.parse(end).getTime(), type, null, null, "", uri, null);
				schedule.reserve_normal_as = ras;
				return schedule;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	@Root(strict = false)
	public static class Kourin implements IShortEvent
	{
		private static final String TAG = "Kourin";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		
		@Element(required = false)
		public String start;
		
		@Element(required = false)
		public String end;

		@Element(required = false)
		public String name;
		
		@Element(required = false)
		public String hogyoku;
		
		@Element(required = false)
		public String thumbnail;
		
		@Element(required = false)
		public String href;

		@Override
		public String toString()
		{
			return "Kourin ["
					+ "start=" + start + ", end=" + end
					+ ", name=" + name + ", hogyoku=" + hogyoku + ", thumbnail=" + thumbnail + ", href=" + href + "]";
		}

		/**
		 * On success returns a one-element list of type TYPE_GOD, with hogyoku in the slot Dungeon
		 * uses for its remark. Any exception, including a missing or malformed start or end, makes
		 * it return null instead.
		 */
		public List<EventSchedule> createEventSchedules(Context context)
		{
			try
			{
				this.sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
				Log.v(TAG, "name: " + name);
				// Same lookup as SkyozoraActivity: the first match's RESERVE_NORMAL_AS, or -1 when
				// there is none.
				Cursor c = context.getContentResolver().query(DataProvider.SCHEDULES_CONTENT_URI, null, String.format("%s=? and %s=?", "TYPE", "NAME"), new String[] {String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON), this.name}, null);
				int ras = -1;
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					ras = c.getInt(c.getColumnIndex("RESERVE_NORMAL_AS"));
				}
				c.close();
				
				Uri uri = Uri.parse(href).buildUpon().authority("pad.skyozora.com").scheme("http").build();
				EventSchedule schedule = new EventSchedule(name, thumbnail, this.sdf.parse(start).getTime(), this.sdf.parse(end).getTime(), ScheduleTable.TYPE_GOD, null, null, hogyoku, uri, null);
				schedule.reserve_normal_as = ras;
				
				// Wrapped in a list to satisfy IShortEvent; the list holds exactly this one
				// schedule.
				List<EventSchedule> events = new Vector<EventSchedule>();
				events.add(schedule);
				return events;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	@Root(strict = false)
	public static class Dungeon implements IShortEvent
	{
		private static final String TAG = "Dungeon";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		
		//short form of event
		@Element(required = false)
		public String name; //realminstance event name
		
		@Element(required = false)
		public String thumbnail; //realminstance event thumbnail
		
		@Element(required = false)
		public String href; //realminstance event link
		
		@Element(required = false)
		public String remark; //realminstance event info
		
		@Element(required = false)
		public String a_start; //realminstance event A group start time
		
		@Element(required = false)
		public String a_end; //realminstance event A group end time
		
		@Element(required = false)
		public String b_start; //realminstance event B group start time
		
		@Element(required = false)
		public String b_end; //realminstance event B group end time
		
		@Element(required = false)
		public String c_start; //realminstance event C group start time
		
		@Element(required = false)
		public String c_end; //realminstance event C group end time
		
		@Element(required = false)
		public String d_start; //realminstance event D group start time
		
		@Element(required = false)
		public String d_end; //realminstance event D group end time
		
		@Element(required = false)
		public String e_start; //realminstance event E group start time
		
		@Element(required = false)
		public String e_end; //realminstance event E group end time
		
		@Element(required = false)
		public String fire_start; //realminstance event fire element group start time
		
		@Element(required = false)
		public String fire_end; //realminstance event fire element group end time
		
		@Element(required = false)
		public String wood_start; //realminstance event wood element group start time
		
		@Element(required = false)
		public String wood_end; //realminstance event wood element group end time
		
		@Element(required = false)
		public String water_start; //realminstance event water element group start time
		
		@Element(required = false)
		public String water_end; //realminstance event water element group end time
		
		@Override
		public String toString()
		{
			return "Dungeon ["
					+ "name=" + name + ", thumbnail=" + thumbnail + ", href=" + href
					+ ", a_start=" + a_start + ", a_end=" + a_end
					+ ", b_start=" + b_start + ", b_end=" + b_end
					+ ", c_start=" + c_start + ", c_end=" + c_end
					+ ", d_start=" + d_start + ", d_end=" + d_end
					+ ", e_start=" + e_start + ", e_end=" + e_end
					+ ", remark=" + remark + "]";
		}

		/**
		 * Expands one entry into up to eight schedules, one per filled time slot, all sharing
		 * name, link, type, remark and reserve value. Any exception returns null and discards the
		 * slots already built.
		 */
		public List<EventSchedule> createEventSchedules(Context context)
		{
			try
			{
				this.sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
				Log.v(TAG, "name: " + name);
				Cursor c = context.getContentResolver().query(DataProvider.SCHEDULES_CONTENT_URI, null, String.format("%s=? and %s=?", "TYPE", "NAME"), new String[] {String.valueOf(ScheduleTable.TYPE_HIDDEN_DUNGEON), this.name}, null);
				int ras = -1;
				// Stays TYPE_METAL_DRAGON unless a matching hidden-dungeon row exists and its
				// HIDDEN_CATEGORY contains one of the real_kourin_keywords, which switches it to
				// TYPE_GOD.
				int type = ScheduleTable.TYPE_METAL_DRAGON;
				
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					// A blank or missing remark reads the normal reserve column and any other
					// remark reads the bonus column; for example, a remark of only spaces trims to
					// empty and reads RESERVE_NORMAL_AS.
					if(this.remark == null || this.remark.trim().equals(""))
					{
						ras = c.getInt(c.getColumnIndex("RESERVE_NORMAL_AS"));
					} else {
						ras = c.getInt(c.getColumnIndex("RESERVE_BONUS_AS"));
					}
					
					String hidden_category = c.getString(c.getColumnIndex("HIDDEN_CATEGORY"));
					
					String[] kourin_cat_keywords = context.getResources().getStringArray(R.array.real_kourin_keywords);
					for(final String cat: kourin_cat_keywords)
					{
						if(hidden_category.contains(cat))
						{
							type = ScheduleTable.TYPE_GOD;
							break;
						}
					}
				}
				
				c.close();
				
				Vector<EventSchedule> events = new Vector<EventSchedule>();

				// Slots 0 to 4 are groups A to E and set only group; slots 5 to 7 are fire, water
				// and wood and set only element. Each schedule therefore carries exactly one of
				// the two.
				for(int i = 0; i < 8; ++i)
				{
					String event_start = null;
					String event_end = null;
					String group = null;
					String element = null;
					
					switch(i)
					{
						case 0:
							event_start = this.a_start;
							event_end = this.a_end;
							group = "A";
							break;
						case 1:
							event_start = this.b_start;
							event_end = this.b_end;
							group = "B";
							break;
						case 2:
							event_start = this.c_start;
							event_end = this.c_end;
							group = "C";
							break;
						case 3:
							event_start = this.d_start;
							event_end = this.d_end;
							group = "D";
							break;
						case 4:
							event_start = this.e_start;
							event_end = this.e_end;
							group = "E";
							break;
						case 5:
							event_start = this.fire_start;
							event_end = this.fire_end;
							element = "FIRE";
							break;
						case 6:
							event_start = this.water_start;
							event_end = this.water_end;
							element = "WATER";
							break;
						case 7:
							event_start = this.wood_start;
							event_end = this.wood_end;
							element = "WOOD";
							break;
					}
					
					// Only the start decides whether a slot exists; end is not checked here, so a
					// filled start needs a parseable end or the whole method returns null.
					if(event_start == null || event_start.trim().equals("")) continue;
					
					// Rebuilt on each pass from the same href, so every schedule of the entry
					// shares one link.
					Uri uri = Uri.parse(this.href).buildUpon().authority("pad.skyozora.com").scheme("http").build();
					EventSchedule schedule = new EventSchedule(this.name, thumbnail, this.sdf.parse(event_start).getTime(), this.sdf.parse(event_end).getTime(), type, group, element, this.remark, uri, null);
					// When the bonus column was chosen above, its value is still stored in
					// reserve_normal_as.
					schedule.reserve_normal_as = ras;
					
					events.add(schedule);
				}
				return events;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
