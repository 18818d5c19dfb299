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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.DataProvider.CSVConvertHelper;
import com.garnolio.pndplus3.ruler.EditRulerAct;

import host.Host;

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
		Cursor ruler = app.getContentResolver().query(DataProvider.RULERS_CONTENT_URI, null, null, null, null);
		assertTrue(ruler.moveToFirst());
		assertEquals("Boss HP", ruler.getString(ruler.getColumnIndex("TITLE")));
		ruler.close();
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
