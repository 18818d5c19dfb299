/*
 * Robolectric tests for StaminaCounterToolbox. The tests type the current and target stamina and
 * tap Update, then read what was committed to the default preferences and which alarms the shadow
 * AlarmManager holds. Switching the alarm off through the first row of the toolbox list must
 * cancel those alarms. The last test seeds the stamina preferences and one schedule row, then
 * reads the stamina shown in MainDrawer's timetable.
 */
package com.garnolio.pndplus3.stamina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StaminaCounterToolboxTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Types the stamina into the toolbox and taps Update. */
	private StaminaCounterToolbox update(StaminaCounterToolbox toolbox, String current, String target) {
		((TextView) toolbox.findViewById(R.id.stamina_current)).setText(current);
		((TextView) toolbox.findViewById(R.id.stamina_target)).setText(target);
		// The toolbox is returned so that calls can chain, as in update(open(), ...).
		toolbox.findViewById(R.id.update_stamina_status).performClick();
		return toolbox;
	}

	private StaminaCounterToolbox open() {
		return Robolectric.buildActivity(StaminaCounterToolbox.class).setup().get();
	}

	/** The actions of the stamina alarms armed: the alarm screen's and the notification's. */
	private List<String> staminaAlarms(long at) {
		// Alarms are matched on their exact trigger time, so the caller must pass the stored
		// EXPECTATION_TIME. Alarms whose saved intent has no action are skipped.
		List<String> actions = new ArrayList<String>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (alarm.getTriggerAtMs() == at && intent.getAction() != null) {
				actions.add(intent.getAction());
			}
		}
		return actions;
	}

	@Test
	public void updateArmsTheAlarmScreenAndNotificationAndSwitchingOffCancelsThem() {
		long before = System.currentTimeMillis();
		StaminaCounterToolbox toolbox = update(open(), "20", "30");
		long expected = prefs.getLong(StaminaCounterToolbox.EXPECTATION_TIME, 0);
		// Going from 20 to 30 is 10 points, and the expected window is 3,000,000 ms later, which
		// is 300,000 ms (five minutes) per point. The lower and upper bounds take the clock before
		// and after the update.
		assertTrue(expected >= before + 3000000 && expected <= System.currentTimeMillis() + 3000000);
		assertTrue(prefs.getBoolean(StaminaCounterToolbox.PREF_STAMINA_ALARM_ACTIVATED, false));
		// Mode 2, the mode right after open, arms both the alarm screen and the notification.
		assertEquals(2, prefs.getInt(StaminaCounterToolbox.PREF_STAMINA_ALARM_MODE, -1));
		assertTrue(staminaAlarms(expected).contains("ACTION_ALARM_SCREEN"));
		assertTrue(staminaAlarms(expected).contains("com.garnolio.pndplus.ACTION_INSTRUCTED_NOTIFICATION"));

		// Clicking row 0 of the toolbox's list switches the alarm off.
		toolbox.getListView().performItemClick(null, 0, 0);
		assertFalse(prefs.getBoolean(StaminaCounterToolbox.PREF_STAMINA_ALARM_ACTIVATED, true));
		assertTrue(staminaAlarms(expected).isEmpty());
	}

	@Test
	public void notificationModeArmsOnlyTheNotification() {
		StaminaCounterToolbox toolbox = open();
		// Starting from mode 2, two clicks on the toggle leave the mode at 1, as the assert below
		// shows.
		toolbox.findViewById(R.id.toggle_alarm_state_btn).performClick();
		toolbox.findViewById(R.id.toggle_alarm_state_btn).performClick();
		update(toolbox, "0", "1");
		assertEquals(1, prefs.getInt(StaminaCounterToolbox.PREF_STAMINA_ALARM_MODE, -1));
		List<String> armed = staminaAlarms(prefs.getLong(StaminaCounterToolbox.EXPECTATION_TIME, 0));
		// Comparing the whole list's string checks that exactly one alarm, the notification, was
		// armed.
		assertEquals("[com.garnolio.pndplus.ACTION_INSTRUCTED_NOTIFICATION]", armed.toString());
	}

	@Test
	public void targetNotAboveTheCurrentStaminaIsRefused() {
		// A target equal to the current stamina is refused. A toast is shown and no alarm flag or
		// expected time is written.
		update(open(), "30", "30");
		assertEquals("The target must be above the current stamina", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean(StaminaCounterToolbox.PREF_STAMINA_ALARM_ACTIVATED, false));
		assertFalse(prefs.contains(StaminaCounterToolbox.EXPECTATION_TIME));
	}

	@Test
	public void timetableRowShowsTheStaminaAtTheEventStart() {
		long now = System.currentTimeMillis();
		// The last point was gained now, with current 10 and target 20. The event starts one hour
		// later, and at five minutes a point that adds 12 points: 10 + 12 = 22, the value the row
		// must show.
		prefs.edit().putBoolean("accept_t_n_c", true).putString("account_type", "A-FIRE-null-null").putString("group_id", "A")
				.putString("color_id", "FIRE").putBoolean(StaminaCounterToolbox.PREF_STAMINA_ALARM_ACTIVATED, true)
				.putInt("CURRENT_STAMINA", 10).putInt("TARGET_STAMINA", 20).putLong("TIME_JUST_ADD_ONE_STAMINA", now).commit();
		ContentValues cv = new ContentValues();
		cv.put("NAME", "Stage One");
		cv.put("TIME", now + 3600000);
		cv.put("END_TIME", now + 7200000);
		cv.put("GROUP_ID", "A");
		cv.put("ALARM", 1);
		cv.put("TYPE", 3);
		cv.put("STATUS", 1);
		cv.put("UNREAD", 1);
		app.getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, cv);

		// The row reads the account and stamina preferences committed above.
		MainDrawer main = Robolectric.buildActivity(MainDrawer.class).setup().get();
		Host.settle(3000);
		assertEquals("Stamina then: 22*", ((TextView) main.findViewById(R.id.event_available_stamina_text)).getText().toString());
	}
}
