/*
 * Robolectric tests for the settings screen reached from MainDrawer's drawer. Each test commits a
 * chosen account to the default shared preferences, launches MainDrawer, taps drawer row 5 and
 * takes the PreferenceFragment placed in content_frame. The helpers tap a preference row through
 * the list's own adapter and answer the list dialog or group/colour dialog that the tap raises.
 * The tests then check the stored preference values, the summaries, and the services or activities
 * that were started. The prefs field points at the same default preferences the screen reads, so
 * anything written before launch sets the screen's starting state.
 */
package com.garnolio.pndplus3.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.ClawerService;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * Field initialisers run for each test instance, so every test gets the current Robolectric
	 * application and its default preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Both fields stay null until openSettings runs. The debug test calls openSettings twice, and
	 * the second call replaces both fields.
	 */
	private MainDrawer activity;
	private PreferenceFragment settings;

	/** MainDrawer after the first run, with drawer row 5 (settings) tapped. */
	private void openSettings() {
		// commit() writes synchronously before the activity is built. account_type uses the
		// group-colour-minigroup-minicolour form that the tests compare against, where "null"
		// means no mini account.
		prefs.edit().putBoolean("accept_t_n_c", true).putString("group_id", "A").putString("color_id", "FIRE")
				.putString("account_type", "A-FIRE-null-null").commit();
		// setup() drives the activity through create, start and resume, so the drawer exists when
		// row 5 is clicked.
		activity = Robolectric.buildActivity(MainDrawer.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Host.settle(500);
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
		Host.settle(500);
		// The settings screen is a platform PreferenceFragment, so it is looked up through
		// getFragmentManager, not the support manager the timetable test uses.
		settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Idling the main looper first lets a dialog posted by the preceding tap appear. The second
	 * idle runs the item's click handling. For example, choose(2) on date_format stores its third
	 * entry, "yyyy-MM-dd (E)".
	 */
	private void choose(int item) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the preference, bound as the list shows it, after a tap on it. */
	private View tap(String key) {
		// android.R.id.list is the list a PreferenceFragment shows its preferences in.
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are compared by identity with the Preference object, so only the exact
			// preference registered under the key matches.
			if (adapter.getItem(i) == settings.findPreference(key)) {
				// The row is bound fresh and returned so a caller can reach its child views, such
				// as the seek bar of numOfDays. If no row matches, the AssertionError carries the
				// key as its message.
				View row = adapter.getView(i, null, list);
				list.performItemClick(row, i, adapter.getItemId(i));
				return row;
			}
		}
		throw new AssertionError(key);
	}

	private AlertDialog pick(String group, String color) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The group and colour buttons are found by their view tags inside the two segment
		// containers of the latest dialog. A tag that is missing gives null and a
		// NullPointerException.
		dialog.findViewById(R.id.segment_group).findViewWithTag(group).performClick();
		dialog.findViewById(R.id.segment_color).findViewWithTag(color).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog is returned so callers can check that the positive button closed it.
		return dialog;
	}

	@Test
	public void accountEntryOpensTheGroupDialogAndAChangeStartsTheSync() {
		openSettings();
		for (String key : new String[] { "account_type", "mini_account_toggle", "numOfDays", "passed_dungeon", "use_24_hour", "date_format",
				"every_four_hours", "future_max", "default_alarm_type", "game_to_enter", "enable_long_vibrate",
				"enable_overlay_when_game_on_foreground", "enable_music", "music_selection_1", "music_selection_2", "enable_forecast",
				"enable_discovery", "enable_sound", "enable_vibrate", "enable_flash", "enable_assistant", "card_layout",
				"sync_padex_for_new_pets", "sync_nickname_for_padex", "my_own_pets" }) {
			// The key is the failure message, so a missing preference names itself.
			assertNotNull(key, settings.findPreference(key));
		}
		// Summaries follow the form "Colour <colour>, group <group>".
		assertEquals("Colour FIRE, group A", settings.findPreference("account_type").getSummary());

		tap("account_type");
		assertFalse(pick("B", "WATER").isShowing());
		assertEquals("B-WATER-null-null", prefs.getString("account_type", null));
		assertEquals("Colour WATER, group B", settings.findPreference("account_type").getSummary());
		// getNextStartedService removes the intent it returns, so each sync can be read only once.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(ClawerService.class.getName(), sync.getComponent().getClassName());
		assertEquals("account setting change", sync.getStringExtra("reason"));
	}

	@Test
	public void miniAccountSwitchPicksTheMiniKeysAndOffClearsThem() {
		openSettings();
		SwitchPreference mini = (SwitchPreference) settings.findPreference("mini_account_toggle");
		// Tapping the switch on opens the same group/colour dialog. The mini choice fills the last
		// two parts of account_type: "A-FIRE" plus C and WOOD gives "A-FIRE-C-WOOD".
		tap("mini_account_toggle");
		pick("C", "WOOD");
		assertEquals("A-FIRE-C-WOOD", prefs.getString("account_type", null));
		assertEquals("Colour WOOD, group C", mini.getSummaryOn());

		// Tapping the switch off restores the "-null-null" tail, removes mini_group_id and clears
		// summaryOn.
		tap("mini_account_toggle");
		assertFalse(mini.isChecked());
		assertEquals("A-FIRE-null-null", prefs.getString("account_type", null));
		assertNull(prefs.getString("mini_group_id", null));
		assertNull(mini.getSummaryOn());
	}

	/** The media store's answer for the picked track. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { 5, "/music/boss.mp3", "Boss theme", "Band" });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void bothMusicPickersStoreThePickedTrack() {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		openSettings();
		Uri track = Uri.parse("content://media/external/audio/media/5");
		for (String picker : new String[] { "music_selection_1", "music_selection_2" }) {
			// Each pass clears the stored URI and turns enable_music off, so both pickers must set
			// all three values themselves.
			prefs.edit().remove("alarm_music_uri").putBoolean("enable_music", false).commit();
			tap(picker);
			IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			// The popped request is answered with RESULT_OK and the track URI as data, the way a
			// picker activity returns.
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(track));
			assertEquals(track.toString(), prefs.getString("alarm_music_uri", null));
			assertEquals("Boss theme", prefs.getString("alarm_music_title", null));
			assertTrue(prefs.getBoolean("enable_music", false));
		}
		assertEquals("Boss theme", ((SwitchPreference) settings.findPreference("enable_music")).getSummaryOn());
	}

	@Test
	public void summariesFollowTheChosenValuesAndDaysAreStoredAsAnInt() {
		openSettings();
		assertEquals("Puzzle & Dragons (HK/TW)", settings.findPreference("game_to_enter").getSummary());
		tap("date_format");
		choose(2);
		assertEquals("yyyy-MM-dd (E)", prefs.getString("date_format", null));
		// startsWith checks only the date part. The " (E)" day name that follows depends on the
		// locale.
		assertTrue(settings.findPreference("date_format").getSummary().toString().startsWith("Today: " + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		tap("game_to_enter");
		// Index 1 is the second game entry, whose stored value is the package name.
		choose(1);
		assertEquals("jp.gungho.pad", prefs.getString("game_to_enter", null));
		assertEquals("Puzzle & Dragons (JP)", settings.findPreference("game_to_enter").getSummary());

		// getInt throws ClassCastException when the stored value is not an int, so this also
		// checks the type.
		assertEquals(2, prefs.getInt("numOfDays", -1));
		// The seek bar id is internal to the platform, so it is resolved by name at run time.
		// Pressing DPAD right moves it one step, 2 to 3.
		View seekBar = tap("numOfDays").findViewById(app.getResources().getIdentifier("seekbar", "id", "android"));
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(3, prefs.getInt("numOfDays", -1));
	}

	@Test
	public void debugEntriesShowOnlyInADebuggableBuild() {
		openSettings();
		// These asserts show that the app is debuggable by default under Robolectric.
		assertNotNull(settings.findPreference("debug_log"));
		assertNotNull(settings.findPreference("alpha_testing"));

		// FLAG_DEBUGGABLE is cleared in the shadow package info, and openSettings then builds a
		// fresh activity that reads the changed flags.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		openSettings();
		assertNull(settings.findPreference("debug_log"));
		assertNull(settings.findPreference("padex"));
		assertNull(settings.findPreference("alpha_testing"));
	}
}
