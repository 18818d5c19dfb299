package com.garnolio.pndplus3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void schedule(String name, long start, int alarm) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		cv.put("TIME", start);
		cv.put("END_TIME", start + 3600000);
		cv.put("GROUP_ID", "A");
		cv.put("ALARM", alarm);
		cv.put("TYPE", 3);
		cv.put("STATUS", 1);
		app.getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, cv);
	}

	@Test
	public void bootShowsItsToastAndTheProcessStartReArmsTheAlarms() {
		long start = System.currentTimeMillis() + 3600000;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("group_id", "A").putString("color_id", "FIRE")
				.putBoolean("stamina_alarm", true).putInt("stamina_alarm_mode", 2).putInt("TARGET_STAMINA", 50)
				.putLong("EXPECTATION_TIME", start + 60000).commit();
		schedule("Stage One", start, 2);
		schedule("Notice only", start, 1);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(1000);
		assertEquals("resetAlarm", ShadowToast.getTextOfLatestToast());

		((PuzzleAlarmDBApp) app).onCreate();
		Map<Long, String> alarmScreens = new TreeMap<Long, String>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ("ACTION_ALARM_SCREEN".equals(intent.getAction())) {
				alarmScreens.put(alarm.getTriggerAtMs(), intent.getStringExtra("event_title"));
			}
		}
		assertEquals("{" + start + "=Stage One, " + (start + 60000) + "=Stamina reached 50}", alarmScreens.toString());
	}
}
