/*
 * Robolectric tests for AdvanceTimetableFragment, which MainDrawer shows first when started from
 * the launcher. Rows inserted through DataProvider's schedules URI fill a ViewPager of list tabs,
 * split by time and category and filtered by the user's group. Pull-to-refresh starts
 * ClawerService, and the start and end broadcasts of a sync session drive the spinner. The options
 * menu jumps to a page, adds a test event, opens the stamina counter and shows the last update.
 * Each row's three-state toggle writes ALARM and arms the alarm screen at state two. The tests
 * read the fragment's lists and mPager directly, and use ReflectionHelpers to read
 * mPullToRefreshLayout and its mRefreshing flag.
 */
package com.garnolio.pndplus3.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.stamina.StaminaCounterToolbox;
import com.garnolio.pndplus3.widget.TriToggleButton;

import host.Host;
import stubserver.StandInServer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class AdvanceTimetableFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * now is taken once, when the test is constructed. Inserted times are relative to it, so the
	 * fragment later compares them against a slightly later clock.
	 */
	private final long now = System.currentTimeMillis();
	private MainDrawer activity;
	/**
	 * The controller is kept so that tests can pause and resume the same activity.
	 */
	private ActivityController<MainDrawer> controller;

	@Before
	public void user() {
		prefs.edit().putBoolean("accept_t_n_c", true).putString("group_id", "A").putString("color_id", "FIRE")
				.putString("account_type", "A-FIRE-null-null").commit();
	}

	private AdvanceTimetableFragment launch() {
		// An explicit launcher intent starts MainDrawer the way the home screen would.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainDrawer.class);
		controller = Robolectric.buildActivity(MainDrawer.class, launcher).setup();
		activity = controller.get();
		Host.settle(1000);
		// The timetable is a support fragment, so it is looked up through the support fragment
		// manager.
		return (AdvanceTimetableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Rows are inserted as active, with no alarm and UNREAD 0. Type 8 rows get the "Special
	 * Dungeons" hidden category that the tests list in hidden_cats.
	 */
	private long insert(String name, String group, long time, long end, int type, String uri) {
		ContentValues v = new ContentValues();
		v.put("NAME", name);
		v.put("GROUP_ID", group);
		v.put("TIME", time);
		v.put("END_TIME", end);
		v.put("TYPE", type);
		v.put("STATUS", 1);
		v.put("ALARM", 0);
		v.put("UNREAD", 0);
		v.put("URI", uri);
		v.put("HIDDEN_CATEGORY", type == 8 ? "Special Dungeons" : null);
		// The new _id is parsed from the last segment of the returned URI.
		return Long.parseLong(app.getContentResolver().insert(DataProvider.SCHEDULES_CONTENT_URI, v).getLastPathSegment());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is read as a Cursor, and its NAME column is taken.
			names.add(((Cursor) list.getAdapter().getItem(i)).getString(((Cursor) list.getAdapter().getItem(i)).getColumnIndex("NAME")));
		}
		return names;
	}

	private int count(String where, String... args) {
		// The count is taken before the cursor is closed.
		Cursor c = app.getContentResolver().query(DataProvider.SCHEDULES_CONTENT_URI, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Drags the list down from its top, as a finger would. */
	private static void pull(View list) {
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		// The drag starts 10 px below the list's top edge at its horizontal centre.
		float x = at[0] + list.getWidth() / 2f, y = at[1] + 10;
		long t = SystemClock.uptimeMillis();
		View root = list.getRootView();
		// Events are dispatched from the root view, so every parent between the root and the list
		// sees the gesture. Eight moves 100 px apart and 20 ms apart end in an up event 800 px
		// lower at 200 ms.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 100 * i, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 800, 0));
	}

	@Test
	public void pullToRefreshSyncsFromTheStandInFillsTheTabsAndEndsTheSpinner() throws Exception {
		StandInServer.start();
		AdvanceTimetableFragment fragment = launch();
		// The first tab is empty before any sync.
		assertEquals(0, fragment.lists.get(0).getAdapter().getCount());

		pull(fragment.lists.get(0));
		// peek leaves the intent in the queue instead of removing it.
		Intent sync = shadowOf(app).peekNextStartedService();
		assertEquals(ClawerService.class.getName(), sync.getComponent().getClassName());
		assertEquals("manual refresh timetable", sync.getStringExtra("reason"));
		// The default of true means this passes only when the extra is present and set to false.
		assertFalse(sync.getBooleanExtra("EXTRA_REQUIRED_FULL_UPDATE", true));
		PullToRefreshLayout layout = ReflectionHelpers.getField(fragment, "mPullToRefreshLayout");
		// The spinner has to be running right after the pull.
		assertTrue((Boolean) ReflectionHelpers.getField(layout, "mRefreshing"));

		Host.settle(10000);
		assertFalse((Boolean) ReflectionHelpers.getField(layout, "mRefreshing"));
		assertTrue(names(fragment.lists.get(0)).contains("Metal Dragon Dungeon"));
		// The regex requires a positive count with no leading zero, so "Soon(0)" fails.
		assertTrue(fragment.mPager.getAdapter().getPageTitle(0).toString().matches("Soon\\([1-9]\\d*\\)"));
		// After the sync, no row may still hold UNREAD = 0.
		assertEquals(0, count("UNREAD = 0"));
	}

	/**
	 * The session id ties a start broadcast to its end broadcast.
	 */
	private static void broadcast(String action, long session) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("EXTRA_SESSION_ID", session));
		Host.settle(300);
	}

	@Test
	public void aSyncEndingWhileTheTimetableIsAwayHoldsNoLaterRefresh() {
		AdvanceTimetableFragment fragment = launch();
		PullToRefreshLayout layout = ReflectionHelpers.getField(fragment, "mPullToRefreshLayout");
		// Session 1 ends while the activity is paused. After resume, a complete session 2 must
		// still leave the spinner off.
		broadcast("ACTION_CLAWER_START", 1);
		controller.pause();
		broadcast("ACTION_CLAWER_END", 1);
		controller.resume();
		broadcast("ACTION_CLAWER_START", 2);
		broadcast("ACTION_CLAWER_END", 2);
		assertFalse((Boolean) ReflectionHelpers.getField(layout, "mRefreshing"));
	}

	@Test
	public void theForecastReceiverIsLetGoOnPauseBeforeAnAccountIsChosen() {
		prefs.edit().remove("account_type").commit();
		launch();
		controller.pause();
		// startsWith also catches inner and anonymous classes, whose names are the fragment's name
		// followed by "$".
		for (Object receiver : shadowOf(app).getReceiversForIntent(new Intent(PuzzleAlarmDBApp.ACTION_SCHEDULE_FORECAST_CHANGED))) {
			assertFalse(receiver.getClass().getName(), receiver.getClass().getName().startsWith(AdvanceTimetableFragment.class.getName()));
		}
	}

	@Test
	public void aRecreatedViewShowsEachCategoryTabOnce() {
		prefs.edit().putString("hidden_cats", "Special Dungeons").commit();
		AdvanceTimetableFragment fragment = launch();
		// executePendingTransactions runs each transaction at once, so the view is destroyed and
		// rebuilt before the count is read.
		activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Three pages is the count the tabs test expects with the same hidden_cats, so tabs are
		// not added twice.
		assertEquals(3, fragment.mPager.getAdapter().getCount());
	}

	@Test
	public void aRecycledRowOfAnEventWithoutIconShowsNoIcon() {
		insert("Iconless", "A", now + DateUtils.HOUR_IN_MILLIS, now + 2 * DateUtils.HOUR_IN_MILLIS, 1, null);
		long sale = insert("Sale", "A", now + DateUtils.HOUR_IN_MILLIS, now + 2 * DateUtils.HOUR_IN_MILLIS, 2, null);
		ContentValues icon = new ContentValues();
		icon.put("THUMBNAIL", "images/sale.png");
		// Only the Sale row gets a thumbnail, set by an update keyed on its _id.
		app.getContentResolver().update(DataProvider.SCHEDULES_CONTENT_URI, icon, "_id = ?", new String[] { "" + sale });
		ListView tab = launch().lists.get(0);

		// A view built for row 1 (Sale, with an icon) is reused for row 0 (Iconless), the way the
		// list recycles rows. The thumbnail must lose its URL and show a plain colour.
		View row = tab.getAdapter().getView(0, tab.getAdapter().getView(1, null, tab), tab);
		NetworkImageView thumbnail = (NetworkImageView) row.findViewById(R.id.event_thumbnail);
		assertNull(thumbnail.getImageURL());
		assertTrue(thumbnail.getBackground() instanceof ColorDrawable);
	}

	@Test
	public void tabsListTheRowsOfTheUsersGroupSplitBySoonAndLater() {
		prefs.edit().putString("hidden_cats", "Special Dungeons").commit();
		long hour = DateUtils.HOUR_IN_MILLIS, day = DateUtils.DAY_IN_MILLIS;
		insert("Mine soon", "A", now + hour, now + 2 * hour, 1, null);
		// Rows with no GROUP_ID count as the user's. "Other group" (B) never appears. "Ended"
		// appears only once passed_dungeon is set.
		insert("Mine running", null, now - hour, now + hour, 3, null);
		insert("Mine in four days", "A", now + 4 * day, now + 4 * day + hour, 1, null);
		insert("Mine for a week", null, now - hour, now + 7 * day, 2, null);
		insert("Other group", "B", now + hour, now + 2 * hour, 1, null);
		insert("Ended", "A", now - 2 * hour, now - hour, 1, null);
		// A type 8 row with times 0 to 3 still lands in the category tab, despite its long-past
		// times.
		insert("Catalogue stage", null, 0, 3, 8, null);
		AdvanceTimetableFragment fragment = launch();

		assertEquals(3, fragment.mPager.getAdapter().getCount());
		assertEquals(list("Mine soon", "Mine running"), names(fragment.lists.get(0)));
		assertEquals(list("Mine in four days", "Mine for a week"), names(fragment.lists.get(1)));
		assertEquals(list("Catalogue stage"), names(fragment.lists.get(2)));
		// The title counts the rows in the Soon tab.
		assertEquals("Soon(2)", fragment.mPager.getAdapter().getPageTitle(0));

		prefs.edit().putBoolean("passed_dungeon", true).commit();
		// The fragment picks up the preference change without a relaunch, and the ended row then
		// leads the first tab.
		Host.settle(1000);
		assertEquals(list("Ended", "Mine soon", "Mine running"), names(fragment.lists.get(0)));
	}

	private static List<String> list(String... names) {
		// This builds an ArrayList, so the result compares equal to names(), element by element
		// and in order.
		List<String> l = new ArrayList<String>();
		for (String n : names) {
			l.add(n);
		}
		return l;
	}

	@Test
	public void menuAddsTheTestEventJumpsToACategoryOpensTheCounterAndShowsTheLastUpdate() {
		// Two hidden categories and a last update time feed the jump submenu and the last-update
		// dialog.
		prefs.edit().putString("hidden_cats", "Special Dungeons,Descended Dungeons").putLong("PREF_LAST_UPDATE_TIME", now).commit();
		long stage = insert("Stage row", "A", now + DateUtils.HOUR_IN_MILLIS, now + 2 * DateUtils.HOUR_IN_MILLIS, 1, "http://pad.skyozora.com/stage/x");
		AdvanceTimetableFragment fragment = launch();
		// The loader started on resume marks the unread rows as being read.
		assertEquals(0, count("UNREAD = 0"));

		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		// Submenu item 3 jumps to pager page 3.
		activity.onOptionsItemSelected(menu.findItem(R.id.action_jump_cat).getSubMenu().getItem(3));
		assertEquals(3, fragment.mPager.getCurrentItem());

		// The test event goes on top of the first tab, and the pager returns to page 0.
		activity.onOptionsItemSelected(menu.findItem(R.id.action_dummy));
		Host.settle(1000);
		assertEquals(0, fragment.mPager.getCurrentItem());
		assertEquals(app.getString(R.string.toast_add_dummy), ShadowToast.getTextOfLatestToast());
		assertEquals(list("Test event", "Stage row"), names(fragment.lists.get(0)));

		activity.onOptionsItemSelected(menu.findItem(R.id.action_stamina_counter));
		assertEquals(StaminaCounterToolbox.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.onOptionsItemSelected(menu.findItem(R.id.action_last_update));
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// The message ends with the hidden categories, one per line, in the order stored in the
		// preference.
		assertTrue(message, message.endsWith("Special Dungeons\nDescended Dungeons"));

		ListView tab = fragment.lists.get(0);
		// The row id passed is the stage row's _id. Its URI must reach WebContentActivity as the
		// intent's data.
		tab.performItemClick(tab.getAdapter().getView(1, null, tab), 1, stage);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(Uri.parse("http://pad.skyozora.com/stage/x"), opened.getData());

		// A tap on the test event retires it instead of opening it.
		tab.performItemClick(tab.getAdapter().getView(0, null, tab), 0, tab.getAdapter().getItemId(0));
		Host.settle(1000);
		// No activity was started, so the next started activity is null.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(list("Stage row"), names(fragment.lists.get(0)));
	}

	@Test
	public void alarmToggleCyclesTheStateWritesAlarmAndArmsTheAlarmScreenAtStateTwo() {
		long start = now + DateUtils.HOUR_IN_MILLIS;
		long id = insert("Metal Dragon Dungeon", "A", start, start + DateUtils.HOUR_IN_MILLIS, 1, "http://pad.skyozora.com/stage/x");
		AdvanceTimetableFragment fragment = launch();
		ListView tab = fragment.lists.get(0);

		for (int state : new int[] { 1, 2, 0 }) {
			// The row is bound fresh on each pass, so the toggle reflects the ALARM value
			// currently stored.
			TriToggleButton toggle = (TriToggleButton) tab.getAdapter().getView(0, null, tab).findViewById(R.id.toggle_alarm_state_btn);
			assertEquals(View.VISIBLE, toggle.getVisibility());
			toggle.performClick();
			Host.settle(500);
			// Clicks move the state 0 to 1 to 2 to 0, and each state must be written to the row's
			// ALARM column.
			assertEquals(1, count("_id = ? and ALARM = ?", "" + id, "" + state));
			assertEquals(state == 2, alarmScreenArmedAt(start));
			if (state == 2) {
				assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Metal Dragon Dungeon"));
			}
		}
	}

	private boolean alarmScreenArmedAt(long time) {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && BackgroundController.class.getName().equals(intent.getComponent().getClassName())
					&& "ACTION_ALARM_SCREEN".equals(intent.getAction()) && alarm.triggerAtTime == time) {
				// A matching alarm without an event title fails the test instead of returning
				// false.
				assertNotNull(intent.getStringExtra("event_title"));
				return true;
			}
		}
		return false;
	}
}
