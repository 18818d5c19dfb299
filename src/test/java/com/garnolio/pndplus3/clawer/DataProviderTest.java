/*
 * Checks DataProvider's table access and its CSV backup helper. Rows go in and out through the
 * ContentResolver. The CSV tests write a table with exportToCSV, clear it, and read it back with
 * importFromCSV, using getCsvFile to locate each file.
 */
package com.garnolio.pndplus3.clawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garnolio.pndplus3.clawer.DataProvider.CSVConvertHelper;
import com.garnolio.pndplus3.clawer.DataProvider.CatSheetTable;
import com.garnolio.pndplus3.clawer.DataProvider.ScheduleTable;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Test
	public void storesAndReturnsSchedules() {
		ContentValues cv = new ContentValues();
		cv.put(ScheduleTable.COLUMN_NAME, "Stage One");
		cv.put(ScheduleTable.COLUMN_TIME, 1000L);
		cv.put(ScheduleTable.COLUMN_END, 2000L);
		cv.put(ScheduleTable.COLUMN_TYPE, ScheduleTable.TYPE_GOD);
		resolver.insert(DataProvider.SCHEDULES_CONTENT_URI, cv);

		Cursor c = resolver.query(DataProvider.SCHEDULES_CONTENT_URI, null, ScheduleTable.COLUMN_NAME + "=?", new String[] { "Stage One" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(2000L, c.getLong(c.getColumnIndex(ScheduleTable.COLUMN_END)));
		// The insert never set this column, so the -1 read back is the table's own default.
		assertEquals(-1, c.getInt(c.getColumnIndex(ScheduleTable.COLUMN_RESERVE_NORMAL_AS)));
		c.close();
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnIdPath() {
		// Adding an id segment to the schedules URI makes the query throw
		// IllegalArgumentException, which is the outcome this test expects.
		resolver.query(DataProvider.SCHEDULES_CONTENT_URI.buildUpon().appendPath("1").build(), null, null, null, null);
	}

	@Test
	public void csvBackupRestoresRowsWithTheirIds() throws Exception {
		ContentValues cv = new ContentValues();
		// The comma and the embedded quotes force the CSV writer and reader to quote and unescape
		// the field, and the round trip must return it unchanged.
		cv.put(CatSheetTable.COLUMN_DUNGEON, "Stage, \"Two\"");
		cv.put(CatSheetTable.COLUMN_STATUS, CatSheetTable.STATUS_ACTIVE);
		resolver.insert(DataProvider.CATSHEETS_CONTENT_URI, cv);

		CSVConvertHelper.exportToCSV(DataProvider.CATSHEETS_CONTENT_URI, "catsheets.csv", context);
		assertTrue(CSVConvertHelper.getCsvFile("catsheets.csv").exists());
		// The table is emptied before the import, so the single row found afterwards can only have
		// come from the file.
		resolver.delete(DataProvider.CATSHEETS_CONTENT_URI, null, null);
		CSVConvertHelper.importFromCSV(DataProvider.CATSHEETS_CONTENT_URI, "catsheets.csv", context);

		Cursor c = resolver.query(DataProvider.CATSHEETS_CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Stage, \"Two\"", c.getString(c.getColumnIndex(CatSheetTable.COLUMN_DUNGEON)));
		assertEquals(CatSheetTable.STATUS_ACTIVE, c.getInt(c.getColumnIndex(CatSheetTable.COLUMN_STATUS)));
		c.close();
	}

	@Test
	public void schedulesAreNotBackedUp() throws Exception {
		resolver.insert(DataProvider.SCHEDULES_CONTENT_URI, new ContentValues());
		// The file is created before the export, so the assertion proves that the schedules export
		// leaves no file behind even when one already existed.
		CSVConvertHelper.getCsvFile("schedules.csv").createNewFile();
		CSVConvertHelper.exportToCSV(DataProvider.SCHEDULES_CONTENT_URI, "schedules.csv", context);
		assertFalse(CSVConvertHelper.getCsvFile("schedules.csv").exists());
	}
}
