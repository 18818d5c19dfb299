/*
 * Tests the pet-gallery download through its three entry points: the first-launch question in
 * MainDrawer, a ClawerService sync followed by the drawer's refresh dialog, and a task run
 * directly with one thumbnail pointed at a page that is not a picture. Each test starts
 * StandInServer, commits the preferences the code reads at startup, and then settles in rounds
 * until the pets table has enough rows with THUMBNAIL_CACHED = 1. The full set is eight rows, the
 * six sample pets plus the two food pets.
 */
package com.garnolio.pndplus3.padex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.ClawerService;

import host.Host;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadPetGalleryTaskTest {

	/**
	 * Taken per instance, so each test reads the preferences of its own application rather than
	 * those of an earlier test.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Pets.app());

	private MainDrawer launch() {
		// commit() writes at once, so the activity built on the next lines already sees these
		// values when it starts.
		prefs.edit().putBoolean("accept_t_n_c", true).putString("account_type", "A-FIRE-null-null").commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Pets.app(), MainDrawer.class);
		MainDrawer activity = Robolectric.buildActivity(MainDrawer.class, launcher).setup().get();
		// Gives the launch time to put up its first dialog before callers look for it.
		Host.settle(1000);
		return activity;
	}

	/** Answers the dialog's positive button and waits for the progress dialog to close. */
	private static void accept(Dialog ask) {
		((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(200);
		// The positive button must replace the question with a progress dialog; anything else
		// means the download never began.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Polls up to 400 rounds of 200 ms until the progress dialog closes; running out of rounds
		// does not fail here, the caller's assertions do.
		for (int i = 0; i < 400 && ShadowDialog.getLatestDialog().isShowing(); i++) Host.settle(200);
	}

	private static int badge(MainDrawer activity) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Row 2 of the drawer carries the outdated badge; getView with a null convertView builds a
		// fresh row, so its visibility reflects the current state.
		return drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.outdated).getVisibility();
	}

	@Test
	public void downloadDialogStoresThePetsAndTheirThumbnails() throws Exception {
		StandInServer.start();
		launch();
		Dialog ask = ShadowDialog.getLatestDialog();
		// With an empty pets table the launch itself shows the download question.
		assertEquals(Pets.app().getString(R.string.pets_list_download_message), shadowOf((AlertDialog) ask).getMessage().toString());
		accept(ask);

		// Eight cached rows: the six sample pets plus the two food pets.
		assertEquals(8, Pets.count("THUMBNAIL_CACHED = 1"));
		// AWAKENS is stored as the text form of the list, so it is matched as a string.
		assertEquals(1, Pets.count("_id = 103 and NAME = ? and AWAKENS = ? and SOURCE = ?",
				"Flame Warlord", "[1, 2, 3]", "Hera Descended!"));
		// Only the six sample pets are checked for a non-empty thumbnail file named
		// pets-<code>-s.png in the files directory.
		for (int code = 101; code <= 106; code++) {
			assertTrue(new File(Pets.app().getFilesDir(), "pets-" + code + "-s.png").length() > 0);
		}
	}

	@Test
	public void clawerServiceSyncsNewPetsAndTheRefreshDialogClearsTheOutdatedBadgeUnlessTheFetchFails() throws Exception {
		StandInServer.start();
		// With sync_padex_for_new_pets on, starting the service is enough to download the pets
		// without any dialog.
		prefs.edit().putBoolean("sync_padex_for_new_pets", true).putString("group_id", "A").putString("color_id", "FIRE")
				.putString("account_type", "A-FIRE-null-null").commit();
		Host.start(new Intent(Pets.app(), ClawerService.class).putExtra("reason", "test"));
		for (int i = 0; i < 400 && Pets.count("THUMBNAIL_CACHED = 1") < 8; i++) Host.settle(200);
		assertEquals(8, Pets.count("THUMBNAIL_CACHED = 1"));

		// Nine available against eight stored is what the next assertion expects to make the badge
		// visible.
		prefs.edit().putInt("PREF_TOTAL_PETS_AVAILABLE", 9).commit();
		MainDrawer activity = launch();
		assertEquals(View.VISIBLE, badge(activity));

		// With the server down the refresh fails, shows the "Failed" toast and must leave the
		// badge as it was.
		StandInServer.stop();
		activity.showDialog(MainDrawer.REFRESH_DIALOG);
		accept(ShadowDialog.getLatestDialog());
		assertEquals("Failed", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, badge(activity));

		// Once the server is back, a successful refresh hides the badge.
		StandInServer.start();
		activity.showDialog(MainDrawer.REFRESH_DIALOG);
		accept(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, badge(activity));
	}

	@Test
	public void aThumbnailThatIsNoPictureLeavesOnlyItsPetUncached() throws Exception {
		StandInServer.start();
		prefs.edit().putBoolean("accept_t_n_c", true).putString("account_type", "A-FIRE-null-null").commit();
		// The service is only constructed, not started, so this task is the only download that
		// runs.
		DownloadPetGalleryTask task = new DownloadPetGalleryTask((ClawerService) Host.service(new Intent(Pets.app(), ClawerService.class)));
		// The server answers the icon of 101 with a web page.
		task.temp_thumbnails = new SparseArray<String>() {
			@Override
			public String get(int code) {
				// Every other code falls through to the map the task filled itself.
				return code == 101 ? "http://pad.skyozora.com/pets/101" : super.get(code);
			}
		};
		task.execute();
		// Waits for seven, since 101 can never be cached; the extra settle below leaves time for a
		// late write to 101 to show up.
		for (int i = 0; i < 400 && Pets.count("THUMBNAIL_CACHED = 1") < 7; i++) Host.settle(200);
		Host.settle(500);
		assertEquals(7, Pets.count("THUMBNAIL_CACHED = 1"));
		assertEquals(0, Pets.count("_id = 101 and THUMBNAIL_CACHED = 1"));
	}
}
