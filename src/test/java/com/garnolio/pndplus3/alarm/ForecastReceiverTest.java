/*
 * Robolectric tests of the notifications a ForecastReceiver broadcast posts from the schedules
 * table. The user is group A with colour FIRE. The tests insert one-hour events through
 * DataProvider, send ACTION_SCHEDULE_FORECAST_CHANGED and read notification 1, the forecast, and
 * DISCOVERY_NOTIFICATION_ID, the new-events count. An event matches the user through either
 * GROUP_ID or COLOR_ID. A separate instructed broadcast posts a notification built entirely from
 * its extras.
 */
package com.garnolio.pndplus3.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ForecastReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);
	private final long now = System.currentTimeMillis();

	@Before
	public void userOfGroupAFire() {
		prefs.edit().putString("group_id", "A").putString("color_id", "FIRE").commit();
		// Cancelling here means each test starts with no posted notifications.
		manager.cancelAll();
	}

	/** A one-hour event as the sync stores it. */
	private void schedule(String name, long start, String group, String color, int alarm, int unread) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		cv.put("TIME", start);
		cv.put("END_TIME", start + 3600000);
		cv.put("GROUP_ID", group);
		cv.put("COLOR_ID", color);
		cv.put("ALARM", alarm);
		cv.put("TYPE", 3);
		cv.put("STATUS", 1);
		cv.put("UNREAD", unread);
		cv.put("NOTIFIED", 0);
		app.getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, cv);
	}

	private Notification post(String action) {
		// The broadcast is sent, Host.settle runs, and then notification 1 is read, which the
		// tests treat as the forecast.
		app.sendBroadcast(new Intent(action));
		Host.settle(3000);
		return notifications.getNotification(1);
	}

	private static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void discoveryCountsUnreadEventsOfTheUsersGroupAndColourOnce() {
		// Only "Group A" and "Fire" are unread and match the user; Group B and WATER do not match,
		// and "Read" has UNREAD 1, so the count is 2.
		schedule("Group A", now + 3600000, "A", null, 1, 0);
		schedule("Fire", now + 7200000, null, "FIRE", 1, 0);
		schedule("Group B", now + 3600000, "B", null, 1, 0);
		schedule("Water", now + 3600000, null, "WATER", 1, 0);
		schedule("Read", now + 3600000, "A", null, 1, 1);

		Notification discovery = discovery();
		assertEquals("New events", text(discovery, Notification.EXTRA_TITLE));
		assertEquals("2 new events. Tap to set alarms.", text(discovery, Notification.EXTRA_TEXT));

		// After the notifications are cleared, a second broadcast posts no discovery, so the same
		// events are never counted twice.
		manager.cancelAll();
		assertNull(discovery());
	}

	private Notification discovery() {
		post(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED);
		return notifications.getNotification(ForecastReceiver.DISCOVERY_NOTIFICATION_ID);
	}

	@Test
	public void discoveryStaysBesideTheForecast() {
		// With the forecast on, the forecast and discovery notifications are posted side by side.
		prefs.edit().putBoolean("enable_forecast", true).commit();
		schedule("Next", now + 3600000, "A", null, 1, 0);
		assertEquals("Next", text(post(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED), Notification.EXTRA_TITLE));
		assertEquals("New events", text(notifications.getNotification(ForecastReceiver.DISCOVERY_NOTIFICATION_ID), Notification.EXTRA_TITLE));
	}

	@Test
	public void aStartedEventWhoseIconFailsToLoadIsNotifiedWithoutIt() {
		// The event began 600,000 ms (10 minutes) ago; the update with no selection gives every
		// row, here just this one, a thumbnail the test expects to fail loading.
		schedule("Started", now - 600000, "A", null, 1, 1);
		ContentValues icon = new ContentValues();
		icon.put("THUMBNAIL", "http://127.0.0.1:9/started.png");
		app.getContentResolver().update(DataProvider.SCHEDULES_CONTENT_URI, icon, null, null);
		post(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED);
		// Exactly one notification is posted, because UNREAD 1 keeps the event out of discovery.
		assertEquals(1, notifications.getAllNotifications().size());
		assertEquals("Started", text(notifications.getAllNotifications().get(0), Notification.EXTRA_TITLE));
	}

	@Test
	public void forecastShowsTheNextAlarmedEventOrTheEmptyNotice() {
		prefs.edit().putBoolean("enable_forecast", true).commit();
		// With no events at all, the forecast shows the empty notice.
		Notification empty = post(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED);
		assertEquals("Forecast", text(empty, Notification.EXTRA_TITLE));
		assertEquals("No alarmed events ahead", text(empty, Notification.EXTRA_TEXT));

		// The 30-minute event has ALARM 0 and is skipped, so the next alarmed event is "Next" at
		// one hour rather than "Later" at two.
		schedule("No alarm", now + 1800000, "A", null, 0, 1);
		schedule("Next", now + 3600000, "A", null, 2, 1);
		schedule("Later", now + 7200000, "A", null, 1, 1);
		Notification forecast = post(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED);
		assertEquals("Next", text(forecast, Notification.EXTRA_TITLE));
		// The forecast is posted as ongoing.
		assertTrue((forecast.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// An event that has already started and matches by colour replaces the upcoming one in the
		// forecast.
		schedule("Started", now - 600000, null, "FIRE", 1, 1);
		assertEquals("Started", text(post(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED), Notification.EXTRA_TITLE));
	}

	@Test
	public void instructedNotificationCarriesTheExtras() {
		// noti_id is used as the notification id, and the title and time extras become its title
		// and text.
		app.sendBroadcast(new Intent(PuzzleAlarmDBApp.ACTION_INSTRUCTED_NOTIFICATION)
				.putExtra("event_title", "Stamina alarm at 50").putExtra("event_time", "Reached at 21:30").putExtra("noti_id", 683567));
		Host.settle(3000);
		Notification stamina = notifications.getNotification(683567);
		assertEquals("Stamina alarm at 50", text(stamina, Notification.EXTRA_TITLE));
		assertEquals("Reached at 21:30", text(stamina, Notification.EXTRA_TEXT));
	}
}
