/*
 * Tests MissionListToolbox, which shows a summary of the stored missions and puts a mission strip
 * up as a separate window. setUp stores the shared pets and two missions: a growth mission with
 * PINNED 5 and an evolution with PINNED 0. strip() and find() search every view the window manager
 * holds, because the strip and the QuickAction popup live outside the activity. The "toponly" and
 * "bottomonly" extras choose which half of the toolbox appears. The later tests count content
 * observers on the missions URI to check that replaced or destroyed parts let go of theirs.
 */
package com.garnolio.pndplus3.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.Views;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.AbsMission;
import com.garnolio.pndplus3.mission.nodes.EvolutionMission;
import com.garnolio.pndplus3.mission.nodes.GrowthMission;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MissionListToolboxTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Uri evolution, growth;

	/** Stores a mission as MissionFragment does. */
	private Uri add(AbsMission mission, int pinned) {
		ContentValues cv = new ContentValues();
		cv.put("COUNT_MISSION", 1);
		cv.put("PET_CODE", mission.pet);
		cv.put("MISSION_TYPE", mission.type);
		cv.put("FORMULA", new Gson().toJson(mission));
		cv.put("PINNED", pinned);
		return app.getContentResolver().insert(DataProvider.MISSIONS_CONTENT_URI, cv);
	}

	@Before
	public void setUp() {
		MissionFragmentTest.pets();
		growth = add(new GrowthMission(app, "1", 1, 150, 707107, 0), 5);
		evolution = add(new EvolutionMission(1, "1", new String[] { "153", "153", "161", "0", "0" }, "2"), 0);
	}

	/** The mission strip among the windows, or null. */
	private View strip() {
		// The strip is recognised by holding a mission_spinner, and the first window that has one
		// is returned.
		for (View w : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (w.findViewById(R.id.mission_spinner) != null) {
				return w;
			}
		}
		return null;
	}

	/** The view showing the text in any window (the QuickAction's popup), or null. */
	private View find(String text) {
		for (View w : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			View found = Views.find(w, TextView.class, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void showsTheSummaryAndTheStripAndGoesBackToTheMissionCenter() {
		MissionListToolbox box = Robolectric.buildActivity(MissionListToolbox.class, new Intent(app, MissionListToolbox.class)).setup().get();
		Host.settle(2000);
		// The two missions have PINNED values 5 and 0, so there are two cards besides the header.
		assertEquals(2, ((ViewGroup) box.findViewById(R.id.card_group)).getChildCount() - 1); // header + a card per pin group
		Spinner missions = (Spinner) strip().findViewById(R.id.mission_spinner);
		assertEquals(2, missions.getCount());
		// The spinner's ids are the row ids from the insert URIs. The evolution, with the lower
		// PINNED value 0, comes first and is selected.
		assertEquals(Long.parseLong(evolution.getLastPathSegment()), missions.getSelectedItemId()); // first by PINNED

		strip().findViewById(R.id.context_menu_button).performClick();
		// The edit item sits in the QuickAction popup, which is another window, so it is found by
		// its text rather than through the strip.
		find(app.getString(R.string.mission_overlay_edit)).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(MissionDetail.class.getName(), edit.getComponent().getClassName());
		assertEquals(evolution.getLastPathSegment(), edit.getData().getLastPathSegment());

		// Going back removes the strip window, opens MainDrawer on the agenda, and finishes the
		// toolbox.
		box.findViewById(R.id.back_to_mission_center).performClick();
		Host.settle(500);
		assertNull(strip());
		Intent center = shadowOf(app).getNextStartedActivity();
		assertEquals(MainDrawer.class.getName(), center.getComponent().getClassName());
		assertEquals(R.string.action_agenda, center.getIntExtra(MainDrawer.EXTRA_REASON, -1));
		assertTrue(box.isFinishing());
	}

	@Test
	public void toponlySendsTheChosenMissionAndBottomonlyLeavesTheStrip() {
		MissionListToolbox top = Robolectric.buildActivity(MissionListToolbox.class,
				new Intent(app, MissionListToolbox.class).setData(growth).putExtra("toponly", true)).setup().get();
		Host.settle(1000);
		// With "toponly" the toolbox finishes at once and leaves only the strip, which selects the
		// mission given as the intent's data.
		assertTrue(top.isFinishing());
		assertEquals(Long.parseLong(growth.getLastPathSegment()), ((Spinner) strip().findViewById(R.id.mission_spinner)).getSelectedItemId());

		View shown = strip();
		MissionListToolbox bottom = Robolectric.buildActivity(MissionListToolbox.class,
				new Intent(app, MissionListToolbox.class).putExtra("bottomonly", true)).setup().get();
		Host.settle(1000);
		assertNotNull(bottom.findViewById(R.id.back_to_mission_center));
		// The check uses identity, not equality: a "bottomonly" launch must leave the very same
		// strip window in place.
		assertTrue(shown == strip());
	}

	private int missionObservers() {
		return shadowOf(app.getContentResolver()).getContentObservers(DataProvider.MISSIONS_CONTENT_URI).size();
	}

	@Test
	public void aReplacedStripLetsGoOfItsCursorAndObserver() {
		Intent top = new Intent(app, MissionListToolbox.class).setData(growth).putExtra("toponly", true);
		Robolectric.buildActivity(MissionListToolbox.class, top).setup();
		Host.settle(1000);
		// The spinner's cursor is kept so its state can be checked after the strip is replaced.
		Cursor first = ((CursorAdapter) ((Spinner) strip().findViewById(R.id.mission_spinner)).getAdapter()).getCursor();
		int observers = missionObservers();
		Robolectric.buildActivity(MissionListToolbox.class, top).setup();
		Host.settle(1000);
		assertTrue(first.isClosed());
		// A second "toponly" launch replaces the strip. The old cursor must be closed and the
		// observer count must be unchanged, so the old strip kept no observer.
		assertEquals(observers, missionObservers());
	}

	@Test
	public void theSummaryWatchesTheMissionsOnceAndStopsWithTheToolbox() {
		int observers = missionObservers();
		ActivityController<MissionListToolbox> box = Robolectric.buildActivity(MissionListToolbox.class,
				new Intent(app, MissionListToolbox.class).putExtra("bottomonly", true)).setup();
		Host.settle(1000);
		// notifyChange makes the summary reload. An observer count after destroy equal to the
		// count before launch shows that the reload added no second observer and that the toolbox
		// removed its own.
		app.getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
		Host.settle(1000);
		box.pause().stop().destroy();
		assertEquals(observers, missionObservers());
	}

	@Test
	public void theSummaryForgetsAScheduleGoneByItsNextLoad() {
		ContentValues cv = new ContentValues();
		cv.put("NAME", "Dungeon A");
		cv.put("TIME", System.currentTimeMillis());
		// The Dungeon A schedule runs from now until an hour ahead, so it is current when the
		// summary loads.
		cv.put("END_TIME", System.currentTimeMillis() + 3600000L);
		cv.put("TYPE", 1);
		cv.put("STATUS", 1);
		Uri schedule = app.getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, cv);
		MissionListToolbox box = Robolectric.buildActivity(MissionListToolbox.class,
				new Intent(app, MissionListToolbox.class).putExtra("bottomonly", true)).setup().get();
		Host.settle(1000);
		View fruit = ((ViewGroup) box.findViewById(R.id.pet_grid)).getChildAt(1); // 153, whose source is Dungeon A
		// The material shows at full alpha while a current schedule for its source exists.
		assertEquals(1f, fruit.findViewById(R.id.numberOf).getAlpha(), 0);

		app.getContentResolver().delete(DataProvider.SCHEDULES_CONTENT_URI, "_id=?", new String[] { schedule.getLastPathSegment() });
		// The summary reloads on a change notice for the missions URI, so that notice is sent
		// after the schedule is deleted. The next load must then dim 153 to 0.6.
		app.getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
		Host.settle(1000);
		fruit = ((ViewGroup) box.findViewById(R.id.pet_grid)).getChildAt(1);
		assertEquals(0.6f, fruit.findViewById(R.id.numberOf).getAlpha(), 0);
	}
}
