/*
 * Tests WebContentActivity, which shows stage pages in a MiniSkyozoraView. open() builds the
 * activity for a URL, fires the WebView's page-load callbacks before start and resume, and then
 * settles; both tests and other test classes use it. The first test follows a stage page through
 * trimming, the catsheet file cache, the CATSHEETS table, link routing, a second page and the back
 * key. The second test opens the same page twice to check that a page served from the cache still
 * offers the catsheet and the teams.
 */
package com.garnolio.pndplus3.miniskyozora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.garnolio.pndplus3.padex.PetsViewer;

import host.Host;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebContentActivityTest {
	public static final String GOLD = "http://pad.skyozora.com/stage/Gold%20Dragon%20Dungeon";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void serve() throws Exception {
		StandInServer.start();
	}

	/** Starts the viewer on the URL; its page reports the load as a device's WebView does. */
	public static ActivityController<WebContentActivity> open(String url) {
		ActivityController<WebContentActivity> controller = Robolectric.buildActivity(WebContentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebContentActivity.class).setData(Uri.parse(url))).create();
		// The callbacks fire right after create, once the view exists but before the activity
		// starts, so the page-finished handling runs before anything is shown.
		shadowOf(controller.get().webContent).performSuccessfulPageLoadClientCallbacks();
		controller.start().resume().visible();
		Host.settle(3000);
		return controller;
	}

	@Test
	public void stagePageIsCutDownCachedSavedAsCatSheetAndLinksAreRouted() {
		WebContentActivity activity = open(GOLD).get();
		MiniSkyozoraView view = activity.webContent;

		String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
		// The trimmed page keeps the info body and the stage table but drops the share button.
		assertTrue(page.contains("<body class=\"info\">") && page.contains("table class=\"stage\""));
		assertFalse(page.contains("fb-share-button"));
		assertEquals("Gold Dragon Dungeon-Normal", view.getTitle());
		// Exactly one file in the catsheet directory shows that the page was cached once.
		assertEquals(1, new File(app.getFilesDir(), "catsheet").list().length);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.team_button).getVisibility());

		// Choosing the catsheet menu item writes the page's dungeon, difficulty, thumbnail and
		// source URL into a CATSHEETS row.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_catsheet)));
		Cursor c = app.getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Gold Dragon Dungeon", c.getString(c.getColumnIndex("DUNGEON")));
		assertEquals("Normal", c.getString(c.getColumnIndex("DIFFICULTY")));
		assertEquals("http://pad.skyozora.com/images/stage/gold_dragon.png", c.getString(c.getColumnIndex("THUMBNAIL")));
		assertEquals(GOLD, c.getString(c.getColumnIndex("SOURCE")));
		c.close();

		WebView web = view;
		// Links are routed by kind: a pet page opens PetsViewer, another stage opens a new
		// WebContentActivity, and any other site goes out as a plain ACTION_VIEW intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://pad.skyozora.com/pets/104");
		assertEquals(PetsViewer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://pad.skyozora.com/stage/Hera%20Descended!");
		assertEquals(WebContentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/x");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		view.loadSkyozoraUrl("http://pad.skyozora.com/stage/content/1");
		Host.settle(3000);
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<body class=\"list\">"));
		// Back returns to the stage page inside the view instead of finishing the activity.
		activity.onBackPressed();
		Host.settle(3000);
		assertEquals(GOLD, view.getUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aCachedStagePageStillOffersTheCatSheetAndTheTeams() {
		// The first activity runs through its whole lifecycle, so the second open finds the page
		// already cached.
		open(GOLD).pause().stop().destroy();
		WebContentActivity again = open(GOLD).get();

		assertTrue(again.webContent.refactor.getCatsheetSupported());
		assertTrue(again.bCatSheetSupported);
		assertEquals(View.VISIBLE, again.findViewById(R.id.team_button).getVisibility());
	}
}
