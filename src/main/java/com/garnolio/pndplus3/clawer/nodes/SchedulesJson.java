/*
 * Holds a list of schedules, starting as an empty Vector, plus preference-commit and image-caching
 * methods whose bodies are empty.
 */
package com.garnolio.pndplus3.clawer.nodes;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Vector;

public class SchedulesJson {
	@SuppressWarnings("unused")
	private static final String TAG = SchedulesJson.class.getSimpleName();
	public List<EventSchedule> listOfSchedules = new Vector<EventSchedule>();
	
	public void commitToPreference(SharedPreferences mSharedPreferences) { }
	
	public void cacheImages(Context context) { }

}
