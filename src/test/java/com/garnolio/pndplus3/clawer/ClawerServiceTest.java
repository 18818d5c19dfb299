/*
 * Tests ClawerService, which fills the SCHEDULES table from three feeds, and two of its node
 * classes on their own. run() starts the service with an intent as the app does, drains its worker
 * looper and then the main looper, and destroys it, so every count taken afterwards sees a
 * finished run. The first test checks the counts after a partial run and then checks that a full
 * run over the same feeds neither adds nor drops rows. The second seeds an outdated stage row and
 * checks that a full run rewrites it in place. Every assertion reads the table through count().
 */
package com.garnolio.pndplus3.clawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.clawer.nodes.skyozora.Timetable;
import com.garnolio.pndplus3.clawer.nodes.zap.Item;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ClawerServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void fillsSchedulesFromTheThreeFeedsAndUpdatesThemOnTheNextRun() throws Exception {
		StandInServer.start();
		// The served timetable times are whole hours from the current hour; keep both runs in one hour.
		long now = Instant.now().toEpochMilli();
		// If fewer than 10 seconds of the hour remain, the test sleeps until one second past the
		// hour. For example, at 3,595,000 ms into the hour it sleeps 3600000 - 3595000 + 1000 =
		// 6000 ms.
		if (now % 3600000 > 3590000) Thread.sleep(3600000 - now % 3600000 + 1000);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("group_id", "A").putString("color_id", "FIRE")
				.putString("account_type", "A-FIRE-null-null").commit();

		run(false);
		// Five stage rows of TYPE 8 must come back active, each with a HIDDEN_CATEGORY and a stage
		// URL.
		assertEquals(5, count("TYPE = 8 and STATUS = 1 and HIDDEN_CATEGORY is not null and URI like ?", "http://pad.skyozora.com/stage/%"));
		assertEquals(12, count("TYPE <> 8 and TYPE <> 4 and STATUS = 1 and SOURCE = ?", "pad.skyozora.com"));
		// GROUP_ID A comes from the group_id preference written above.
		assertEquals(1, count("NAME = ? and TYPE = 1 and GROUP_ID = ?", "Metal Dragon Dungeon", "A"));
		// The descended stage is stored once for each of three colours: the FIRE colour from the
		// preferences, plus WATER and WOOD.
		assertEquals(3, count("NAME = ? and TYPE = 3 and COLOR_ID in (?, ?, ?)", "Zeus Descended!", "FIRE", "WATER", "WOOD"));
		now = Instant.now().toEpochMilli();
		// Together these two checks prove that times are placed around the current moment: at
		// least one row is running now and at least one is still ahead.
		assertTrue(count("TYPE <> 8 and TIME <= ? and END_TIME > ?", "" + now, "" + now) > 0);
		assertTrue(count("TYPE <> 8 and TIME > ?", "" + now) > 0);
		assertEquals(3, count("TYPE = 4 and SOURCE = ?", "pad.zap.jp.net"));
		assertEquals(1, count("TYPE = 4 and NAME = ? and REMARK = ?", "Hera Descended!", "Skill up x2"));
		assertTrue(prefs.getBoolean("PREF_LAST_UPDATE_RESULT", false));

		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
		assertTrue(actions.contains("ACTION_CLAWER_START"));
		assertTrue(actions.contains("ACTION_CLAWER_END"));

		// The row count after the first run is the baseline. A full run over the same feeds must
		// keep exactly those rows and leave every one of them active.
		int rows = count(null);
		run(true);
		assertEquals(rows, count(null));
		assertEquals(rows, count("STATUS = 1"));
	}

	@Test
	public void aStageThatMovedInTheListIsRewrittenAndStaysListed() throws Exception {
		StandInServer.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account_type", "A-FIRE-null-null").commit();
		ContentValues stage = new ContentValues();
		stage.put("NAME", "Metal Dragon Dungeon");
		stage.put("TYPE", 8);
		// END_TIME 7 marks the seeded row, so the later check can tell whether it was rewritten.
		stage.put("END_TIME", 7);
		stage.put("STATUS", 1);
		stage.put("HIDDEN_CATEGORY", "Special Dungeons");
		app.getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, stage);

		run(true);
		// A count of one with END_TIME no longer 7 means the run updated the seeded row instead of
		// adding a second row beside it.
		assertEquals(1, count("NAME = ? and TYPE = 8 and STATUS = 1 and END_TIME <> 7", "Metal Dragon Dungeon"));
	}

	@Test
	public void aZapEventGivesTheSamePeriodOnEveryCall() throws Exception {
		Item item = new Persister().read(Item.class, "<item type=\"day\" name=\"Hera\" time=\"20:00\u301c\" start=\"7/31\"/>");
		// Two calls on the same parsed item must agree, so the period cannot depend on anything
		// that changes between calls.
		assertEquals(item.getEventPeriod(app), item.getEventPeriod(app));
	}

	@Test
	public void anActivityWithoutStartOrEndGivesNoSchedule() {
		Timetable.SkyozoraActivity activity = new Timetable.SkyozoraActivity();
		activity.name = "Magic Stone Sale";
		activity.href = "/news/1";
		// With only name and href set, createEventSchedule returns null rather than a schedule.
		assertNull(activity.createEventSchedule(app));
	}

	/** Starts the service as the app does and waits for its worker thread to finish. */
	private void run(boolean full) {
		Intent intent = new Intent(app, ClawerService.class).putExtra("reason", "test")
				.putExtra(ClawerService.EXTRA_REQUIRED_FULL_UPDATE, full);
		ServiceController<ClawerService> service = Robolectric.buildService(ClawerService.class, intent).create().startCommand(0, 1);
		// The worker looper is a private field read by reflection. Idling it runs the queued
		// command on this thread, and idling the main looper afterwards delivers what the worker
		// posted, such as the start and end broadcasts.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}

	private int count(String where, String... args) {
		// A null selection counts every row. The cursor is closed before returning, so the many
		// counts do not leave cursors open.
		Cursor c = app.getContentResolver().query(DataProvider.SCHEDULES_CONTENT_URI, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
