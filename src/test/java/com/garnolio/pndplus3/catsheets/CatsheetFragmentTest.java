/*
 * A Robolectric test of the cat sheets section inside MainDrawer. It seeds two sheets through
 * DataProvider and opens the drawer with the EXTRA_REASON the toolbox sends. It then checks the
 * list order, that a row opens WebContentActivity on the sheet's source, and that archiving the
 * checked row sets it to STATUS 2, shrinks the list and writes pnd/catsheets.csv to external
 * storage. sheet is reused by CatSheetToolboxTest.
 */
package com.garnolio.pndplus3.catsheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class CatsheetFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static void sheet(String dungeon, String difficulty, long time) {
		ContentValues values = new ContentValues();
		values.put("DUNGEON", dungeon);
		values.put("DIFFICULTY", difficulty);
		values.put("THUMBNAIL", "http://pad.skyozora.com/images/stage/gold_dragon.png");
		values.put("TIME", time);
		values.put("STATUS", 1);
		// Spaces in the dungeon name become %20 in SOURCE, and that URL is what opening the row
		// passes as data.
		values.put("SOURCE", "http://pad.skyozora.com/stage/" + dungeon.replace(" ", "%20"));
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.CATSHEETS_CONTENT_URI, values);
	}

	@Test
	public void sectionListsTheSheetsOpensOneAndArchivesTheChecked() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accept_t_n_c", true)
				.putString("account_type", "A-FIRE-null-null").commit();
		sheet("Gold Dragon Dungeon", "Normal", 1000);
		sheet("Hera Descended!", "Legend", 2000);
		// EXTRA_REASON carries cat_sheet_warning_no_more, as the toolbox sends it, so the drawer
		// opens with the cat sheets list showing.
		MainDrawer drawer = Robolectric.buildActivity(MainDrawer.class, new Intent(app, MainDrawer.class)
				.putExtra("EXTRA_REASON", R.string.cat_sheet_warning_no_more)).setup().get();
		Host.settle(1000);

		ListView list = (ListView) drawer.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.catsheet_dungeon);
		// Rows are ordered by TIME, newest first, so Hera at 2000 comes before Gold Dragon at
		// 1000.
		assertEquals("Hera Descended!", first.getText().toString());

		// Row 1 is the Gold Dragon sheet; its item id comes from the adapter.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent opened = shadowOf(drawer).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("http://pad.skyozora.com/stage/Gold%20Dragon%20Dungeon", opened.getDataString());

		list.setItemChecked(0, true);
		CatsheetFragment fragment = null;
		// The section fragment is found among the activity's fragments, because the action-mode
		// callback is called on it directly.
		for (Fragment f : drawer.getSupportFragmentManager().getFragments()) {
			if (f instanceof CatsheetFragment) fragment = (CatsheetFragment) f;
		}
		// The RoboMenuItem has default values, and this call archives the checked row 0, the Hera
		// sheet.
		fragment.onActionItemClicked(null, new RoboMenuItem());
		Host.settle(1000);
		assertEquals(1, list.getAdapter().getCount());
		// Archiving changes STATUS to 2 rather than deleting the row, which is why the list drops
		// to one item.
		Cursor c = app.getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI, null, "STATUS=2", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Hera Descended!", c.getString(c.getColumnIndex("DUNGEON")));
		c.close();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "pnd/catsheets.csv").exists());
	}
}
