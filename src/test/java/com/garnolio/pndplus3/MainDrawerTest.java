/*
 * Robolectric tests of MainDrawer startup and navigation. A launcher intent builds the activity,
 * and with terms accepted and an account type stored, the test checks the drawer rows, section 0,
 * the bound service and the repeating sync alarm. Without those preferences the first launch shows
 * a disclaimer WebView whose script interface accepts or declines. Accepting leads to a group and
 * colour picker that writes the account preferences and starts ClawerService.
 */
package com.garnolio.pndplus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.garnolio.pndplus3.catsheets.CatsheetFragment;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.dimsum.DimsumFragment;
import com.garnolio.pndplus3.faq.FaqFragment;
import com.garnolio.pndplus3.mission.MissionFragment;
import com.garnolio.pndplus3.padex.PetGalleryFragment;
import com.garnolio.pndplus3.release.ReleaseNoteFragment;
import com.garnolio.pndplus3.setting.SettingFragment;
import com.garnolio.pndplus3.timetable.AdvanceTimetableFragment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private MainDrawer launch() {
		// The MAIN intent with the LAUNCHER category makes the activity start as it would from the
		// home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainDrawer.class);
		MainDrawer activity = Robolectric.buildActivity(MainDrawer.class, launcher).setup().get();
		Host.settle(1000);
		return activity;
	}

	private static void tapRow(ListView list, int position) {
		// Unlike a null-view click, this builds the row's real view from the adapter before
		// clicking it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void startShowsTheSectionsAndSectionZeroAndArmsTheApp() {
		prefs.edit().putBoolean("accept_t_n_c", true).putString("account_type", "A-FIRE-null-null").commit();
		MainDrawer activity = launch();

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// There is one drawer row per entry in section_titles.
		assertEquals(app.getResources().getStringArray(R.array.section_titles).length, drawer.getAdapter().getCount());
		assertTrue(activity.fragment instanceof AdvanceTimetableFragment);
		// Starting the activity leaves exactly one bound service connection.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		boolean syncArmed = false;
		// Any scheduled alarm whose PendingIntent targets ClawerService with a repeat of
		// INTERVAL_HOUR * 4 (14,400,000 ms) sets the flag; the |= keeps it set once found.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			syncArmed |= ClawerService.class.getName().equals(intent.getComponent().getClassName()) && alarm.interval == AlarmManager.INTERVAL_HOUR * 4;
		}
		assertTrue(syncArmed);
	}

	@Test
	public void drawerRowsOpenTheirSectionsAndBackReturnsToSectionZero() {
		prefs.edit().putBoolean("accept_t_n_c", true).putString("account_type", "A-FIRE-null-null").commit();
		MainDrawer activity = launch();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The index into this array is the drawer position, so sections 0 to 7 map to rows 0 to 7.
		Class<?>[] sections = { AdvanceTimetableFragment.class, CatsheetFragment.class, PetGalleryFragment.class, MissionFragment.class,
				DimsumFragment.class, SettingFragment.class, ReleaseNoteFragment.class, FaqFragment.class };
		// Walking from 7 down to 0 means every tap leaves a different section than the one shown,
		// and the walk ends back on section 0.
		for (int i = sections.length - 1; i >= 0; i--) {
			tapRow(drawer, i);
			Host.settle(500);
			assertTrue(sections[i].getSimpleName(), sections[i].isInstance(activity.fragment));
		}
		// From settings at row 5, Back brings back section 0 instead of finishing the activity.
		tapRow(drawer, 5);
		activity.onBackPressed();
		assertTrue(activity.fragment instanceof AdvanceTimetableFragment);
		assertFalse(activity.isFinishing());

		// Rows 9 and 8 do not swap the fragment: 9 starts an ACTION_VIEW activity and 8 opens a
		// dialog holding a WebView.
		tapRow(drawer, 9);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		tapRow(drawer, 8);
		assertTrue(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null) != null);
	}

	@Test
	public void firstRunAcceptsTheDisclaimerThenSavesGroupAndColour() throws Exception {
		// With no preferences seeded, this launch is a first run.
		MainDrawer activity = launch();
		Dialog disclaimer = null;
		// The disclaimer is the last shown dialog that is still showing and holds a WebView; the
		// loop skips any other dialogs.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && Views.find(d.getWindow().getDecorView(), WebView.class, null) != null) {
				disclaimer = d;
			}
		}
		WebView page = Views.find(disclaimer.getWindow().getDecorView(), WebView.class, null);
		assertEquals("file:///android_asset/disclaimer.html", shadowOf(page).getLastLoadedUrl());
		assertNotNull(app.getAssets().open("disclaimer.html"));

		// The page's "pndplus" script interface is called by reflection, as the page would call
		// it, since its class is not named here.
		Object pndplus = shadowOf(page).getJavascriptInterface("pndplus");
		pndplus.getClass().getMethod("accept").invoke(pndplus);
		Host.settle(1000);
		// Accepting stores the terms flag, turns the assistant on and posts notification 2.
		assertTrue(prefs.getBoolean("accept_t_n_c", false));
		assertTrue(prefs.getBoolean("enable_assistant", false));
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(pick.isShowing());
		// With only group B chosen, OK gives the warning toast, keeps the dialog open and writes
		// no account_type.
		pick.findViewById(R.id.segment_group).findViewWithTag("B").performClick();
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.warning_must_pick_color_and_group), ShadowToast.getTextOfLatestToast());
		assertTrue(pick.isShowing());
		assertEquals(null, prefs.getString("account_type", null));

		pick.findViewById(R.id.segment_color).findViewWithTag("WATER").performClick();
		pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(pick.isShowing());
		assertEquals("B", prefs.getString("group_id", null));
		assertEquals("WATER", prefs.getString("color_id", null));
		// The account type is group-colour-null-null, so B and WATER give "B-WATER-null-null", and
		// saving it starts ClawerService.
		assertEquals("B-WATER-null-null", prefs.getString("account_type", null));
		assertEquals(ClawerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void decliningTheDisclaimerLeavesTheApp() throws Exception {
		MainDrawer activity = launch();
		// On a first run, the first shown dialog is taken to be the disclaimer.
		Object pndplus = shadowOf(Views.find(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView(), WebView.class, null)).getJavascriptInterface("pndplus");
		pndplus.getClass().getMethod("decline").invoke(pndplus);
		assertTrue(activity.isFinishing());
		// The default of true means this passes only if declining wrote false explicitly.
		assertFalse(prefs.getBoolean("accept_t_n_c", true));
	}
}
