/*
 * Drives TeamImporter from a shared team link to a permanent team. The first test builds a link
 * the way a share does and checks that Android routes it to TeamImporter. It then reads the TEAMS
 * and STRATEGIES tables for the imported row, presses the import button, and checks that row
 * again. The second test opens a link that names no team and checks that the button leaves the
 * activity open. Both start StandInServer before building the activity, and every check on stored
 * rows comes after a Host.settle call.
 */
package com.garnolio.pndplus3.catsheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebTeamLayer;

import host.Host;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TeamImporterTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void sharedLinkIsFollowedStoredAsAnImportShownAndImportMakesItPermanent() throws Exception {
		StandInServer.start();
		// The six codes passed here are the same six listed in the MEMBERS parameter below.
		CatSheetToolboxTest.pets(101, 102, 103, 104, 105, 106);
		// The stage URL is both the base of the shared link and the DUNGEON_URL value, and the
		// last assertion expects it back as the data of the activity started after import.
		String stage = "http://pad.skyozora.com/stage/Gold%20Dragon%20Dungeon";
		// The link as a share of a permanent team makes it: every TEAMS column but _id, then the strategies.
		String link = WebTeamLayer.createTinyUrl(Uri.parse(stage).buildUpon().appendQueryParameter("TITLE", "Fire team")
				.appendQueryParameter("MEMBERS", "101-0,102-0,103-0,104-0,105-0,106-0").appendQueryParameter("DUNGEON", "Gold Dragon Dungeon")
				.appendQueryParameter("DIFFICULTY", "Normal").appendQueryParameter("DUNGEON_URL", stage).appendQueryParameter("STONE", "5")
				.appendQueryParameter("HP", "3000").appendQueryParameter("RECOVER", "800").appendQueryParameter("AS_DEFAULT", "1")
				.appendQueryParameter("STATUS", "0").appendQueryParameter("cw_1", "Kill the red mask first").build().toString()) + "/pnd+";
		// CATEGORY_BROWSABLE makes the intent look like a link tapped in a browser, so the
		// resolveActivity check proves the manifest accepts the trailing "/pnd+" form.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(TeamImporter.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		TeamImporter importer = Robolectric.buildActivity(TeamImporter.class, view).setup().get();
		Host.settle(3000);
		Cursor team = app.getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null, null, null, null);
		assertTrue(team.moveToFirst());
		assertEquals((int) DataProvider.TeamsTable.STATUS_IMPORT, team.getInt(team.getColumnIndex("STATUS")));
		assertEquals("Fire team", team.getString(team.getColumnIndex("TITLE")));
		String id = team.getString(team.getColumnIndex("_id"));
		team.close();
		// ROW_ID=1 is the row that the cw_1 parameter becomes, tied to the team by the _id read
		// just above.
		Cursor strategy = app.getContentResolver().query(DataProvider.STRATEGIES_CONTENT_URI, null, "TEAM_ID=? and ROW_ID=1", new String[] { id }, null);
		assertTrue(strategy.moveToFirst());
		assertEquals("Kill the red mask first", strategy.getString(strategy.getColumnIndex("CONTENT")));
		strategy.close();
		assertEquals("Import team: Fire team", importer.getTitle().toString());
		assertTrue(shadowOf(importer.webContent).getLastLoadDataWithBaseURL().data.contains("Gold Dragon Dungeon-Normal"));
		assertEquals(View.VISIBLE, importer.findViewById(R.id.team_layer).getVisibility());

		// Pressing import changes the same row, queried again by its _id, from STATUS_IMPORT to
		// STATUS_PERM, opens the stage URL and finishes the importer.
		importer.findViewById(R.id.import_team_button).performClick();
		Host.settle(1000);
		team = app.getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null, "_id=?", new String[] { id }, null);
		assertTrue(team.moveToFirst());
		assertEquals((int) DataProvider.TeamsTable.STATUS_PERM, team.getInt(team.getColumnIndex("STATUS")));
		team.close();
		assertEquals(stage, shadowOf(importer).getNextStartedActivity().getDataString());
		assertTrue(importer.isFinishing());
	}

	@Test
	public void importTappedWhenTheLinkHeldNoTeamDoesNothing() throws Exception {
		StandInServer.start();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tinyurl.com/unknown/pnd+"));
		TeamImporter importer = Robolectric.buildActivity(TeamImporter.class, view).setup().get();
		Host.settle(2000);
		importer.findViewById(R.id.import_team_button).performClick();
		// Nothing was stored for the unknown link, so the click must neither finish the activity
		// nor throw.
		assertFalse(importer.isFinishing());
	}
}
