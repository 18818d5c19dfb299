/*
 * Robolectric tests of the event alarm path. Host.start delivers an ACTION_ALARM_SCREEN intent
 * aimed at BackgroundController. If a game process is in the foreground, that intent becomes a
 * toast; otherwise it starts AlarmScreen, which openAlarmScreen then builds from the started
 * intent. The screen's game button opens MainDrawer when the chosen game is missing. When offline,
 * it asks how to connect, switches Wi-Fi on, stores the choice and the first installed game, and
 * launches that game.
 */
package com.garnolio.pndplus3.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The intent PuzzleAlarmDBApp.onResetAlarm arms for an event. */
	private Intent alarm() {
		// The thumbnail key "stamina" is shown as the gem_heart drawable, as the first test
		// asserts.
		return new Intent(app, BackgroundController.class).setAction("ACTION_ALARM_SCREEN")
				.putExtra("event_title", "Stage One").putExtra("event_time", System.currentTimeMillis())
				.putExtra("event_thumbnail", "stamina").putExtra("md5", "0a1b");
	}

	private AlarmScreen openAlarmScreen() {
		Host.start(alarm());
		// The screen is built from the very intent that was started, so the event extras reach it.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmScreen.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmScreen.class, started).setup().get();
	}

	@Test
	public void alarmIntentOpensTheAlarmScreenAndExitFinishesIt() {
		AlarmScreen screen = openAlarmScreen();
		assertEquals("Stage One", ((TextView) screen.findViewById(R.id.event_title)).getText().toString());
		assertEquals(R.drawable.gem_heart, shadowOf(screen.findViewById(R.id.event_thumbnail).getBackground()).getCreatedFromResId());
		screen.findViewById(R.id.exitBtn).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void gameInFrontGetsTheInGameToastInstead() {
		// A foreground process carrying the game package name makes the alarm show a toast with
		// the event title, and no activity is started.
		RunningAppProcessInfo game = new RunningAppProcessInfo("jp.gungho.pad", 1, null);
		game.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(game));
		Host.start(alarm());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Stage One", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString());
	}

	@Test
	public void gameButtonOpensTheMainScreenWhenTheChosenGameIsMissing() {
		// The chosen game package is not installed here, so the button cannot launch it.
		prefs.edit().putString("game_to_enter", "jp.gungho.pad").commit();
		AlarmScreen screen = openAlarmScreen();
		screen.findViewById(R.id.goPadBtn).performClick();
		assertEquals(MainDrawer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Puzzle & Dragons (JP) could not be opened", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineGameButtonAsksForAConnectionThenLaunchesTheFirstInstalledGame() {
		// A launcher activity is registered so the package manager reports this game package as
		// installed and launchable.
		ComponentName main = new ComponentName("jp.gungho.padEN", "jp.gungho.padEN.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlarmScreen screen = openAlarmScreen();
		WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so finding it on afterwards shows the dialog choice switched it on.
		wifi.setWifiEnabled(false);
		screen.findViewById(R.id.goPadBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 is picked; the assertions below tie it to Wi-Fi being on and to the stored value
		// 1.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(wifi.isWifiEnabled());
		assertEquals(1, prefs.getInt("PREF_CONNECTION_TO_LAUNCH_PAD", -1));
		// The chosen game becomes the installed package, replacing whatever was stored before.
		assertEquals("jp.gungho.padEN", prefs.getString("game_to_enter", null));
		assertEquals("jp.gungho.padEN", shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(screen.isFinishing());
	}
}
