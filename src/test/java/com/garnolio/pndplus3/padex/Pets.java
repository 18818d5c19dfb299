/*
 * Helpers shared by the padex tests. app() supplies the running test's application; download()
 * fills the pets table through DownloadPetGalleryTask against StandInServer and waits until all
 * eight rows have cached thumbnails; count() reports how many pet rows match a where clause.
 */
package com.garnolio.pndplus3.padex;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;
import stubserver.StandInServer;

/** The padex tests' setup: the sample pets (codes 101-106, and the food pets 176 and 179) downloaded as ClawerService does it. */
final class Pets {
	/** The application of the running test (a static field would keep the first test's). */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void download() throws Exception {
		StandInServer.start();
		// Same preferences that DownloadPetGalleryTaskTest commits before a download.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("accept_t_n_c", true)
				.putString("account_type", "A-FIRE-null-null").commit();
		ClawerService service = (ClawerService) Host.service(new Intent(app(), ClawerService.class));
		new DownloadPetGalleryTask(service).execute();
		// Up to 400 rounds of 200 ms; the last settle lets any work still in flight finish before
		// the caller reads the table.
		for (int i = 0; i < 400 && count("THUMBNAIL_CACHED = 1") < 8; i++) Host.settle(200);
		Host.settle(500);
	}

	static int count(String where, String... args) {
		// The where arguments may be empty; a null projection returns every column, but only the
		// row count is used.
		Cursor c = app().getContentResolver().query(DataProvider.PETS_CONTENT_URI, null, where, args, null);
		int n = c.getCount();
		// The cursor is closed before returning, so callers get only the number.
		c.close();
		return n;
	}
}
