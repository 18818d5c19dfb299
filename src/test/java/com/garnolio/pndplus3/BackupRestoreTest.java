package com.garnolio.pndplus3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.pndplus3.catsheets.CatSheetToolboxTest;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.CSVConvertHelper;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.miniskyozora.WebContentActivityTest;
import com.garnolio.pndplus3.ruler.EditRulerAct;

import host.Host;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** MainDrawer on a first run after the disclaimer; returns the restore dialog, the last one shown. */
	private AlertDialog firstRun() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accept_t_n_c", true).commit();
		Robolectric.buildActivity(MainDrawer.class, new Intent(Intent.ACTION_MAIN)).setup();
		Host.settle(1000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private int count(Uri table) {
		Cursor cursor = app.getContentResolver().query(table, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void aSavedRulerIsBackedUpAndAFirstRunRestoresIt() throws IOException {
		ActivityController<EditRulerAct> editor = Robolectric.buildActivity(EditRulerAct.class, new Intent(app, EditRulerAct.class)).setup();
		((EditText) editor.get().findViewById(R.id.ruler_name)).setText("Boss HP");
		editor.get().findViewById(R.id.moreBtn).performClick();
		Views.find(shadowOf(app).getLatestPopupWindow().getContentView(), TextView.class, "Save").performClick();
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
		Host.settle(1000);
		File csv = new File(Environment.getExternalStorageDirectory(), "pnd/rulers.csv");
		assertTrue(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("\"Boss HP\""));

		app.getContentResolver().delete(DataProvider.RULERS_CONTENT_URI, null, null);
		AlertDialog restore = firstRun();
		assertEquals(1, restore.getListView().getCount());
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		assertEquals("Boss HP", first(DataProvider.RULERS_CONTENT_URI, "TITLE"));
	}

	/** The column of the table's first row. */
	private String first(Uri table, String column) {
		Cursor cursor = app.getContentResolver().query(table, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		String value = cursor.getString(cursor.getColumnIndex(column));
		cursor.close();
		return value;
	}

	@Test
	public void aSavedSheetAndATeamWithAStrategyAreBackedUpAndAFirstRunRestoresThem() throws Exception {
		StandInServer.start();
		WebContentActivity page = WebContentActivityTest.open(WebContentActivityTest.GOLD).get();
		assertTrue(shadowOf(page).clickMenuItem(R.id.action_catsheet));
		page.findViewById(R.id.team_button).performClick();
		Views.find(shadowOf(app).getLatestPopupWindow().getContentView(), TextView.class, "New team").performClick();
		Host.settle(1000);
		((EditText) page.findViewById(R.id.team_name_text)).setText("Fire team");
		View web = page.findViewById(R.id.miniSkyozoraView);
		CatSheetToolboxTest.js(shadowOf((WebView) web).getJavascriptInterface("pnd"), "inputComment", 1, "Comment 1");
		AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
		Views.find(comment.getWindow().getDecorView(), EditText.class, null).setText("Kill the red mask first");
		comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A touch on the page collapses the team editor, which saves the team.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.settle(1000);

		for (Uri table : new Uri[] { DataProvider.CATSHEETS_CONTENT_URI, DataProvider.TEAMS_CONTENT_URI, DataProvider.STRATEGIES_CONTENT_URI }) {
			app.getContentResolver().delete(table, null, null);
		}
		AlertDialog restore = firstRun();
		ListView items = restore.getListView();
		assertEquals(2, items.getCount());
		assertTrue(items.getItemAtPosition(0).toString().startsWith("Cat sheets: 1 rows"));
		assertTrue(items.getItemAtPosition(1).toString().startsWith("Teams and strategies: 1 rows"));
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		assertEquals("Gold Dragon Dungeon", first(DataProvider.CATSHEETS_CONTENT_URI, "DUNGEON"));
		assertEquals("Fire team", first(DataProvider.TEAMS_CONTENT_URI, "TITLE"));
		assertEquals("Kill the red mask first", first(DataProvider.STRATEGIES_CONTENT_URI, "CONTENT"));
	}

	private static void backup(String name, String csv) throws IOException {
		FileWriter out = new FileWriter(CSVConvertHelper.getCsvFile(name));
		out.write(csv);
		out.close();
	}

	@Test
	public void onlyEmptyTablesWithABackupAreOfferedAndOnlyCheckedOnesRestored() throws IOException {
		ContentValues ruler = new ContentValues();
		ruler.put("TITLE", "kept");
		app.getContentResolver().insert(DataProvider.RULERS_CONTENT_URI, ruler);
		backup("rulers.csv", "\"_id\",\"TITLE\"\n\"7\",\"old\"\n");
		backup("catsheets.csv", "\"_id\",\"DUNGEON\"\n\"1\",\"Castle\"\n\"2\",\"Tower\"\n");
		backup("teams.csv", "\"_id\",\"TITLE\"\n\"1\",\"Team\"\n");
		backup("strategies.csv", "\"_id\",\"TITLE\"\n\"1\",\"Plan\"\n");
		backup("missions.csv", "\"_id\",\"PET_CODE\"\n\"1\",\"440\"\n");

		AlertDialog restore = firstRun();
		ListView items = restore.getListView();
		assertEquals(3, items.getCount());
		assertTrue(items.getItemAtPosition(0).toString().startsWith("Cat sheets: 2 rows"));
		assertTrue(items.getItemAtPosition(1).toString().startsWith("Teams and strategies: 1 rows"));
		items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		assertEquals(1, count(DataProvider.RULERS_CONTENT_URI));
		assertEquals(2, count(DataProvider.CATSHEETS_CONTENT_URI));
		assertEquals(1, count(DataProvider.TEAMS_CONTENT_URI));
		assertEquals(1, count(DataProvider.STRATEGIES_CONTENT_URI));
		assertEquals(0, count(DataProvider.MISSIONS_CONTENT_URI));
	}
}
