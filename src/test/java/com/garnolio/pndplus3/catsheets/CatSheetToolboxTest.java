/*
 * Robolectric tests of CatSheetToolbox. The first test seeds pets and a cat sheet, then walks a
 * team through its whole life: it is made through the team popup, filled in, given six pets by
 * activity results, commented through the page's "pnd" script interface, shared once with
 * StandInServer stopped and once with it running, checked in the tables, and finally deleted. The
 * second test shows that with no sheet the toolbox sends the user to MainDrawer and finishes.
 * pets, click, text and js are static helpers that other catsheet tests can reuse.
 */
package com.garnolio.pndplus3.catsheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.Views;
import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CatSheetToolboxTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** PETS rows as the pet download stores them. */
	static void pets(int... codes) {
		for (int code : codes) {
			ContentValues values = new ContentValues();
			values.put("_id", code);
			values.put("NAME", "Pet " + code);
			values.put("AWAKENS", "[]");
			values.put("FOODS", "[0, 0, 0, 0, 0]");
			RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.PETS_CONTENT_URI, values);
		}
	}

	/**
	 * Unlike Views.find, this clicks every matching TextView in the tree, not only the first one.
	 */
	static void click(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
		}
	}

	/**
	 * Returning the text lets a caller set a field and reuse the value in one expression.
	 */
	static String text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		return text;
	}

	@Test
	public void toolboxShowsTheSheetAndTheTeamIsMadeEditedCommentedSharedAndDeleted() throws Exception {
		StandInServer.start();
		pets(101, 102, 103, 104, 105, 106);
		// The sheet's dungeon and difficulty show up joined with a hyphen in the data the web view
		// loads.
		CatsheetFragmentTest.sheet("Gold Dragon Dungeon", "Normal", 1000);
		CatSheetToolbox toolbox = Robolectric.buildActivity(CatSheetToolbox.class).setup().get();
		Host.settle(3000);
		assertTrue(shadowOf(toolbox.webContent).getLastLoadDataWithBaseURL().data.contains("Gold Dragon Dungeon-Normal"));

		toolbox.findViewById(R.id.team_button).performClick();
		click(shadowOf(app).getLatestPopupWindow().getContentView(), "New team");
		Host.settle(1000);
		assertEquals(View.VISIBLE, toolbox.findViewById(R.id.team_layer).getVisibility());
		text(toolbox, R.id.team_name_text, "Fire team");
		text(toolbox, R.id.team_stone_text, "5");
		text(toolbox, R.id.team_hp_text, "3000");
		text(toolbox, R.id.team_recover_text, "800");
		// Each pass taps the picker and answers the started activity with RESULT_OK and the pet
		// code as a string, so codes 101 to 106 fill the team; they are stored as "101-0,...".
		for (int code = 101; code <= 106; code++) {
			toolbox.findViewById(R.id.pet_picker).performClick();
			shadowOf(toolbox).receiveResult(shadowOf(toolbox).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("code", String.valueOf(code)));
		}
		Object pnd = shadowOf(toolbox.webContent).getJavascriptInterface("pnd");
		// Comment slot 1 opens a dialog; the text typed there and confirmed is what getComment(1)
		// returns later.
		js(pnd, "inputComment", 1, "Comment 1");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Views.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("Kill the red mask first");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// With the link shortener unreachable, the share fails and says so.
		StandInServer.stop();
		toolbox.findViewById(R.id.share_team_button).performClick();
		Host.settle(3000);
		assertEquals(app.getString(R.string.team_share_failed), ShadowToast.getTextOfLatestToast());
		// Once the server runs again, the share starts a chooser that wraps the share intent in
		// EXTRA_INTENT.
		StandInServer.start();
		toolbox.findViewById(R.id.share_team_button).performClick();
		Host.settle(3000);
		Intent chooser = shadowOf(toolbox).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).matches("http://tinyurl.com/\\w+/pnd\\+"));
		// The subject is the team name, " vs ", then the dungeon and difficulty joined with no
		// separator.
		assertEquals("Fire team vs Gold Dragon DungeonNormal", share.getStringExtra(Intent.EXTRA_SUBJECT));
		Cursor team = app.getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null, null, null, null);
		assertTrue(team.moveToFirst());
		assertEquals("101-0,102-0,103-0,104-0,105-0,106-0", team.getString(team.getColumnIndex("MEMBERS")));
		assertEquals(3000, team.getInt(team.getColumnIndex("HP")));
		assertEquals(800, team.getInt(team.getColumnIndex("RECOVER")));
		team.close();
		assertEquals("Kill the red mask first", js(pnd, "getComment", 1));

		// Confirming the delete empties both the teams and strategies tables and hides the team
		// layer.
		toolbox.findViewById(R.id.delete_team_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(1000);
		assertEquals(0, app.getContentResolver().query(DataProvider.TEAMS_CONTENT_URI, null, null, null, null).getCount());
		assertEquals(0, app.getContentResolver().query(DataProvider.STRATEGIES_CONTENT_URI, null, null, null, null).getCount());
		assertEquals(View.GONE, toolbox.findViewById(R.id.team_layer).getVisibility());
	}

	/** Calls the page's script interface as the page's script does. */
	public static Object js(Object api, String name, Object... args) throws Exception {
		// The first public method with this name and argument count is invoked; boxed arguments
		// such as 1 are unboxed for int parameters, and a name with no such method throws
		// NoSuchMethodException.
		for (Method m : api.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(api, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void withNoSheetTheToolboxSendsTheUserToTheCatSheetsSectionAndCloses() {
		// No sheet is seeded, and the controller is taken through pause, stop and destroy before
		// the checks.
		ActivityController<CatSheetToolbox> controller = Robolectric.buildActivity(CatSheetToolbox.class).setup();
		Host.settle(1000);
		controller.pause().stop().destroy();

		assertEquals(app.getString(R.string.cat_sheet_warning_empty_list), ShadowToast.getTextOfLatestToast());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainDrawer.class.getName(), main.getComponent().getClassName());
		// MainDrawer receives cat_sheet_warning_no_more as EXTRA_REASON.
		assertEquals(R.string.cat_sheet_warning_no_more, main.getIntExtra("EXTRA_REASON", -1));
		assertTrue(controller.get().isFinishing());
	}
}
