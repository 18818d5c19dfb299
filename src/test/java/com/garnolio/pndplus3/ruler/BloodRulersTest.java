/*
 * Tests the ruler feature. BloodRulersToolbox is the panel that lists rulers and hides their
 * overlays while it is open. EditRulerAct drags, themes and saves one ruler. Ruler handles marker
 * text, save and delete, and RulerWorker puts each shown ruler on screen as a TYPE_SYSTEM_ALERT
 * window. Also tested is BackgroundControllerConnection's queuing of messages sent before it
 * connects. Rulers are rows in DataProvider's rulers table; the tests insert them directly or save
 * them through the editor, then read the rows, the exported CSV or the overlay windows back.
 */
package com.garnolio.pndplus3.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnolio.pndplus3.BackgroundControllerConnection;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BloodRulersTest {

	/**
	 * Read per instance so each test uses its own application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Each inserted ruler is newer than the one before, so the panel's LAST_MODIFY_TIME order is fixed. */
	private long modified = System.currentTimeMillis();

	/**
	 * Each test is a new process, but the worker's static record of overlays outlives a test in this JVM, and
	 * removing an earlier test's overlay from this test's window manager fails the whole reload.
	 */
	@Before
	public void forgetEarlierTestsOverlays() {
		// The field is private and static, so it is reached by reflection and emptied before
		// anything can start the worker.
		ReflectionHelpers.<Vector<?>>getStaticField(RulerWorker.class, "_current_rulers").clear();
	}

	/** Clicks the item with this title in the popup shown last. */
	private static void pick(String title) {
		// The popup's first child holds the menu items; an unknown title fails the test with that
		// title.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
				items.getChildAt(i).performClick();
				return;
			}
		}
		fail(title);
	}

	private static void drag(View v, float fromX, float fromY, float toX, float toY) {
		// Down, move and up all carry the current time, so the gesture is one move with no fling
		// or long press.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The overlay windows once the worker has built them. */
	private List<WindowManager.LayoutParams> overlays() {
		// Long settle so the worker has added or removed its windows; filtering on
		// TYPE_SYSTEM_ALERT leaves out the activities' own windows.
		Host.settle(5000);
		List<WindowManager.LayoutParams> overlays = new ArrayList<WindowManager.LayoutParams>();
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
			WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
			if (p.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
				overlays.add(p);
			}
		}
		return overlays;
	}

	private long insertRuler(String title, String markers, int status, int theme) {
		ContentValues cv = new ContentValues();
		cv.put("TITLE", title);
		cv.put("MARKERS", markers);
		cv.put("MARGIN_TOP", 100);
		cv.put("MARGIN_LEFT", -20);
		cv.put("MARGIN_RIGHT", 10);
		cv.put("STATUS", status);
		cv.put("THEME", theme);
		cv.put("LAST_MODIFY_TIME", modified++);
		// The new row's id is the last path segment of the URI that insert returns.
		return Long.parseLong(app.getContentResolver().insert(DataProvider.RULERS_CONTENT_URI, cv).getLastPathSegment());
	}

	private Cursor ruler(long id) {
		Cursor c = app.getContentResolver().query(DataProvider.RULERS_CONTENT_URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
		// The cursor is left on the first row and the caller closes it; if no row matches,
		// getCount is 0.
		c.moveToFirst();
		return c;
	}

	private ActivityController<EditRulerAct> editor(Intent intent) {
		ActivityController<EditRulerAct> editor = Robolectric.buildActivity(EditRulerAct.class, intent).setup();
		Host.settle(500);
		return editor;
	}

	private void save(ActivityController<EditRulerAct> editor) {
		editor.get().findViewById(R.id.moreBtn).performClick();
		pick("Save");
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
	}

	@Test
	public void panelAddsARulerTheEditorSavesItAndItsOverlayShowsUntilThePanelOpens() throws Exception {
		ActivityController<BloodRulersToolbox> panel = Robolectric.buildActivity(BloodRulersToolbox.class).setup();
		// The add button starts the editor and finishes the panel, so the editor intent is then
		// read from the application.
		panel.get().findViewById(R.id.addBtn).performClick();
		assertTrue(panel.get().isFinishing());
		panel.pause().stop().destroy();

		ActivityController<EditRulerAct> editor = editor(shadowOf(app).getNextStartedActivity());
		// Dragging the left handle 30 px right gives both the stored MARGIN_LEFT and the overlay's
		// x a value of 30.
		drag(editor.get().findViewById(R.id.leftHandle), 10, 10, 40, 10);
		((TextView) editor.get().findViewById(R.id.marker1)).setText("80");
		Host.settle(200);
		save(editor);

		List<WindowManager.LayoutParams> shown = overlays();
		assertEquals(1, shown.size());
		assertEquals(30, shown.get(0).x);
		Cursor row = ruler(1);
		assertEquals("New ruler", row.getString(row.getColumnIndex("TITLE")));
		// Markers are stored as five comma-separated slots; the first holds 50, the second the
		// typed 80, and the empty slots stay empty.
		assertEquals("50,80,,,", row.getString(row.getColumnIndex("MARKERS")));
		assertEquals(30, row.getInt(row.getColumnIndex("MARGIN_LEFT")));
		row.close();
		// Saving also exports the rulers to pnd/rulers.csv on external storage, with quoted
		// fields.
		String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "pnd/rulers.csv").toPath()));
		assertTrue(csv.contains("\"New ruler\",\"50,80,,,\""));

		ListView list = Robolectric.buildActivity(BloodRulersToolbox.class).setup().get().getListView();
		// Opening the panel removes every overlay, and the row summary joins the markers with
		// dashes.
		assertEquals(0, overlays().size());
		assertEquals("50-80", ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
	}

	@Test
	public void markerTextIsSortedWithoutEmptySlotsAndMarkersKeepTheirFieldColour() {
		// getMarkerString accepts commas or spaces, drops empty slots and sorts numerically, so
		// "30,,10,," becomes "10-30".
		assertEquals("20-50-80", Ruler.getMarkerString("80,20 50"));
		assertEquals("10-30", Ruler.getMarkerString("30,,10,,"));
		// getMarkersStringArray splits on both dashes and commas, so three values come back.
		assertEquals(3, Ruler.getMarkersStringArray("20-50,80").length);

		Ruler ruler = new Ruler.Builder().newInstance(app);
		View view = ruler.getRulerView();
		// An exact width of 600 gives the marker container a known width to place markers against.
		view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		ruler.markers = "12,,30,150,";
		ruler.invalidateMarkers(app, true);
		ViewGroup container = (ViewGroup) view.findViewById(R.id.marker_container);
		// Of "12,,30,150," only 12 and 30 get views; 150 is dropped and the empty slots are
		// skipped.
		assertEquals(2, container.getChildCount());
		View second = container.getChildAt(1);
		// The marker for 30 sits in slot 2, so it takes _colors[2]; its colour follows its field,
		// not its order on screen.
		assertEquals(Color.parseColor(Ruler._colors[2]), ((ColorDrawable) second.getBackground()).getColor());
		// The left margin is the percentage of the container width; for 30 with a width of 600 it
		// is 180.
		assertEquals(container.getMeasuredWidth() * 30 / 100, ((FrameLayout.LayoutParams) second.getLayoutParams()).leftMargin);
	}

	@Test
	public void saveRefusesABlankNameAndARowThatIsGone() {
		Ruler ruler = new Ruler.Builder().newInstance(app);
		// A whitespace-only name is refused before any database access; a valid name with _id 99,
		// which no row has, fails when the update touches nothing.
		for (String[] nameAndError : new String[][] { { " \t", "Ruler name should not be empty" }, { "Boss", "Can't update to DB" } }) {
			ruler._id = 99;
			try {
				ruler.save(app, nameAndError[0], 0);
				fail(nameAndError[0]);
			} catch (Exception e) {
				assertEquals(nameAndError[1], e.getMessage());
			}
		}
	}

	@Test
	public void aNewRulerSavedTwiceKeepsOneRowThatDeleteRemoves() throws Exception {
		Ruler ruler = new Ruler.Builder().newInstance(app);
		// The first save inserts and sets _id, and the second updates that same row, so only one
		// row exists.
		ruler.save(app, "Boss", 0);
		ruler.save(app, "Boss", 0);
		Cursor rows = app.getContentResolver().query(DataProvider.RULERS_CONTENT_URI, null, null, null, null);
		assertEquals(1, rows.getCount());
		rows.close();
		// Delete removes the row by _id, so the query below finds nothing.
		ruler.delete(app);
		rows = ruler(ruler._id);
		assertEquals(0, rows.getCount());
		rows.close();
	}

	@Test
	public void aMessageQueuedBeforeTheServiceConnectsIsSentOnceThoughItReconnects() {
		final List<Integer> received = new ArrayList<Integer>();
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.what);
			}
		});
		BackgroundControllerConnection connection = new BackgroundControllerConnection();
		// The message is sent before any binder exists, so the connection must hold it until it
		// connects.
		connection.send(Message.obtain(null, 56551435));
		connection.onServiceConnected(null, service.getBinder());
		Host.settle(200);
		// Disconnecting and reconnecting must not deliver the held message a second time.
		connection.onServiceDisconnected(null);
		connection.onServiceConnected(null, service.getBinder());
		Host.settle(200);
		assertEquals(1, received.size());
	}

	@Test
	public void eachShowCountsOnlyTheOverlaysItShows() {
		insertRuler("Shown", "60", 1, 0);
		// Opening the panel and backing out twice must leave one overlay each time, not add a
		// second one.
		for (int i = 0; i < 2; i++) {
			ActivityController<BloodRulersToolbox> panel = Robolectric.buildActivity(BloodRulersToolbox.class).setup();
			panel.get().onBackPressed();
			panel.pause().stop().destroy();
			assertEquals(1, overlays().size());
		}
		assertEquals(1, RulerWorker.getVisibleCount());
	}

	@Test
	public void dragsKeepAQuarterOfTheScreenAndTheJoystickNudgesTheFocusedHandle() {
		ActivityController<EditRulerAct> controller = editor(new Intent(app, EditRulerAct.class));
		EditRulerAct editor = controller.get();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editor.findViewById(R.id.ruler).getLayoutParams();
		int width = editor.screenSize.x;
		// Dragging the left handle to three quarters of the width is refused, so leftMargin stays
		// 0; with a width of 1080 the handle would end at 810.
		drag(editor.findViewById(R.id.leftHandle), 0, 10, width - width / 4, 10);
		assertEquals(0, params.leftMargin);
		// A 40 px drag of the right handle sets rightMargin to 40 and shows the joystick panel for
		// nudging that handle.
		drag(editor.findViewById(R.id.rightHandle), width, 10, width - 40, 10);
		assertEquals(40, params.rightMargin);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.joystick_panel).getVisibility());
		// This call moves the focused right handle by 5, from 40 to 45.
		editor.onValueChanged(0, 100, 5);
		assertEquals(45, params.rightMargin);
		// This call leaves the margin at 45.
		editor.onValueChanged(0, 19, 1);
		assertEquals(45, params.rightMargin);
		int top = params.topMargin;
		// Dragging the body up to y 0 leaves topMargin where it was.
		drag(editor.findViewById(R.id.bodyHandle), 100, top + 10, 100, 0);
		assertEquals(top, params.topMargin);
	}

	@Test
	public void theStoredThemeIsAppliedAndThePickedOneIsSavedInPlace() {
		// The ruler is stored with theme 2, which the editor must apply to its own theme
		// attribute.
		long id = insertRuler("Boss", "12,,30,,", 1, 2);
		ActivityController<EditRulerAct> editor = editor(new Intent(app, EditRulerAct.class).putExtra("ruler_id", id));
		TypedValue theme = new TypedValue();
		editor.get().getTheme().resolveAttribute(R.attr.themeid, theme, true);
		assertEquals(2, theme.data);
		// marker2 is the third field, so it shows the 30 from "12,,30,,".
		assertEquals("30", ((TextView) editor.get().findViewById(R.id.marker2)).getText().toString());

		editor.get().findViewById(R.id.settingBtn).performClick();
		// Picking White and saving stores THEME 1 in the same row and leaves the markers
		// unchanged.
		pick("White");
		save(editor);
		Cursor row = ruler(id);
		assertEquals(1, row.getInt(row.getColumnIndex("THEME")));
		assertEquals("12,,30,,", row.getString(row.getColumnIndex("MARKERS")));
		assertEquals(1, row.getCount());
		row.close();
	}

	@Test
	public void panelSwitchesSetStatusAndWithOverlaysOffItsExitShowsNone() {
		long hidden = insertRuler("Hidden", "40", 2, 0);
		insertRuler("Shown", "60", 1, 0);
		ActivityController<BloodRulersToolbox> panel = Robolectric.buildActivity(BloodRulersToolbox.class).setup();
		Host.settle(500);
		// Only rulers with STATUS 1 count as shown, so the hidden one is left out of the count.
		assertEquals("Rulers shown: 1", ((TextView) panel.get().findViewById(android.R.id.text2)).getText().toString());
		ListView list = panel.get().getListView();
		// Rows are listed newest first by LAST_MODIFY_TIME, so the older hidden ruler is at index
		// 1; each row's tag is its _id.
		View hiddenRow = list.getChildAt(1);
		assertEquals(hidden, hiddenRow.getTag());
		((CompoundButton) hiddenRow.findViewById(R.id.visibility_switch)).setChecked(true);
		Cursor row = ruler(hidden);
		assertEquals(1, row.getInt(row.getColumnIndex("STATUS")));
		row.close();

		((CompoundButton) panel.get().findViewById(R.id.toggle_rulers)).setChecked(false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(BloodRulersToolbox.PREF_OVERLAY_RULERS, true));
		panel.get().onBackPressed();
		panel.pause().stop().destroy();
		assertEquals(0, overlays().size());
	}
}
