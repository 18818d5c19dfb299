/*
 * Tests the mission center in MainDrawer and the MissionDetail editor over a small set of pet
 * rows. pets() and pet() write the PETS rows and preferences; setUp calls them before every test,
 * and MissionListToolboxTest reuses them. pick() opens the mission center, asks to add a mission,
 * answers the PetsPicker request with a pet code, and leaves the offered missions as the latest
 * dialog. The tests then choose an offer, edit it in MissionDetail, and read the MISSIONS table
 * and the material grid to check counts and the stored order.
 */
package com.garnolio.pndplus3.mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.pageview.MissionPageListViewEvolutionCards;
import com.garnolio.pndplus3.padex.PetsPicker;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MissionFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A PETS row as the pet download stores it. */
	static void pet(int code, int type1, int maxexp, int childhood, String foods, int foodExp, String source) {
		ContentValues cv = new ContentValues();
		cv.put("_id", code);
		cv.put("NAME", "Pet " + code);
		cv.put("COLOR1", 1);
		// Every column the tests do not look at is set to 0, so each row is complete.
		for (String column : new String[] { "COLOR2", "TYPE2", "TYPE3", "COST", "RARITY", "PCOIN", "MAX_HP", "MAX_ATK", "MAX_RECOVER", "MEGAEVO",
				"ACTIVE_SKILL_MAX_COOL", "ACTIVE_SKILL_MIN_COOL", "ACTIVE_SKILL_MINIMUM_COOLDOWN" }) {
			cv.put(column, 0);
		}
		cv.put("TYPE1", type1);
		cv.put("MAX_EXP", maxexp);
		cv.put("EXP_TYPE", 1500000);
		cv.put("AWAKENS", "[1]");
		cv.put("CHILDHOOD", childhood);
		cv.put("FOODS", foods);
		cv.put("SOURCE", source);
		cv.put("FOOD_EXP", foodExp);
		cv.put("THUMBNAIL_CACHED", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DataProvider.PETS_CONTENT_URI, cv);
	}

	/** Pet 1 evolves into pet 2 with two 153 and one 161; 177 and 178 are fire food. */
	static void pets() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("accept_t_n_c", true)
				.putString("account_type", "A-FIRE-null-null").commit();
		pet(1, 2, 707107, 0, "[0, 0, 0, 0, 0]", 0, null);
		// CHILDHOOD 1 names pet 1 as the pet that evolves into pet 2. FOODS lists the materials,
		// with 0 marking an empty slot.
		pet(2, 2, 1000000, 1, "[153, 153, 161, 0, 0]", 0, null);
		pet(153, 10, 1, 0, "[0, 0, 0, 0, 0]", 0, "Dungeon A");
		pet(161, 10, 1, 0, "[0, 0, 0, 0, 0]", 0, null);
		// 177 and 178 share TYPE1 8 and differ only in FOOD_EXP, 15000 against 75000.
		pet(177, 8, 1, 0, "[0, 0, 0, 0, 0]", 15000, null);
		pet(178, 8, 1, 0, "[0, 0, 0, 0, 0]", 75000, null);
	}

	@Before
	public void setUp() {
		pets();
	}

	private Cursor missions() {
		return app.getContentResolver().query(DataProvider.MISSIONS_CONTENT_URI, null, null, null, "_id");
	}

	private ActivityController<MainDrawer> missionCenter() {
		Intent intent = new Intent(app, MainDrawer.class).putExtra(MainDrawer.EXTRA_REASON, R.string.action_agenda);
		ActivityController<MainDrawer> center = Robolectric.buildActivity(MainDrawer.class, intent).setup();
		Host.settle(1000);
		return center;
	}

	/** Adds a mission in the mission center for the pet picked; the offer of missions is the latest dialog. */
	private MainDrawer pick(String code) {
		MainDrawer activity = missionCenter().get();
		shadowOf(activity).clickMenuItem(R.id.action_add_mission);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(PetsPicker.class.getName(), picker.getComponent().getClassName());
		// The picker's result is handed back directly with a "code" extra, which is how the
		// mission center learns which pet was chosen.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("code", code));
		return activity;
	}

	/** The page of evolution missions. */
	private static ListView evolutions(MainDrawer activity) {
		// The evolution page is found by its class, not by its position among the pager's
		// children, and null is returned if no such page exists.
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof MissionPageListViewEvolutionCards) {
				return (ListView) pager.getChildAt(i).findViewById(R.id.list);
			}
		}
		return null;
	}

	@Test
	public void addsAMissionForAPickedPetEditsItAndSummarisesItsMaterials() {
		MainDrawer activity = pick("2");

		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, offer.getListView().getCount()); // growth of pet 2, and the evolution 1 -> 2
		// Item 1 is the evolution, so the stored mission names pet 1, the pet that evolves, with
		// MISSION_TYPE 1.
		shadowOf(offer).clickOnItem(1);
		Cursor c = missions();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("MISSION_TYPE")));
		assertEquals(1, c.getInt(c.getColumnIndex("PET_CODE")));
		assertEquals(5, c.getInt(c.getColumnIndex("PINNED")));
		// Adding a mission also writes missions.csv.
		assertTrue(DataProvider.CSVConvertHelper.getCsvFile("missions.csv").exists());

		Intent detail = shadowOf(activity).getNextStartedActivity();
		ActivityController<MissionDetail> editor = Robolectric.buildActivity(MissionDetail.class, detail).setup();
		Host.settle(500);
		((TextView) editor.get().findViewById(R.id.number_of)).setText("3");
		editor.pause().stop().destroy();
		Host.settle(2000);

		c = missions();
		c.moveToFirst();
		assertEquals(3, c.getInt(c.getColumnIndex("COUNT_MISSION")));
		assertEquals(1, evolutions(activity).getAdapter().getCount());
		GridLayout grid = (GridLayout) activity.findViewById(R.id.pet_grid);
		// 161 (masks first) x3, 153 x6; the empty slots (0) are no material
		assertEquals(2, grid.getChildCount());
		assertEquals("3", ((TextView) grid.getChildAt(0).findViewById(R.id.numberOf)).getText().toString());
		assertEquals("6", ((TextView) grid.getChildAt(1).findViewById(R.id.numberOf)).getText().toString());
		// 153 is the one material whose pet row carries a SOURCE, and its question mark is hidden.
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.question).getVisibility());
	}

	@Test
	public void aPetOfAColourWithoutFoodIsStillOfferedItsGrowthMission() {
		pet(4, 2, 707107, 0, "[0, 0, 0, 0, 0]", 0, null);
		ContentValues cv = new ContentValues();
		cv.put("COLOR1", 2);
		// Changing pet 4's COLOR1 to 2 sets it apart from the food pets, which keep COLOR1 1, so
		// only the growth offer is left.
		app.getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv, "_id=?", new String[] { "4" });
		MainDrawer activity = pick("4");
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, offer.getListView().getCount());
		shadowOf(offer).clickOnItem(0);
		MissionDetail detail = Robolectric.buildActivity(MissionDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Host.settle(500);
		((TextView) detail.findViewById(R.id.current_exp)).setText("100000");
		// LIST_ORDER becomes the exp still missing: MAX_EXP 707107 minus the 100000 typed in gives
		// 607107.
		detail.findViewById(R.id.warning_too_waste).performClick();
		Cursor c = missions();
		c.moveToFirst();
		assertEquals(607107, c.getInt(c.getColumnIndex("LIST_ORDER")));
	}

	@Test
	public void aRowClickArrivingAfterTheMissionCenterIsDestroyedIsIgnored() {
		ActivityController<MainDrawer> center = missionCenter();
		ListView list = evolutions(center.get());
		center.pause().stop().destroy();
		// A row click on a list whose activity is already destroyed must not throw; the test
		// passes simply by finishing.
		list.performItemClick(null, 0, 1);
	}

	@Test
	public void growthDetailStoresTheExpStillMissingAndTheFoodNeeded() {
		pet(3, 2, 707107, 0, "[0, 0, 0, 0, 0]", 0, null);
		ContentValues cv = new ContentValues();
		cv.put("COUNT_MISSION", 1);
		cv.put("PET_CODE", 3);
		cv.put("MISSION_TYPE", 4);
		// FORMULA holds the mission as Gson JSON, stored the same way MissionListToolboxTest
		// stores its missions.
		cv.put("FORMULA", new com.google.gson.Gson().toJson(new com.garnolio.pndplus3.mission.nodes.GrowthMission(app, "3", 1, 150, 707107, 0)));
		cv.put("PINNED", 5);
		Uri uri = app.getContentResolver().insert(DataProvider.MISSIONS_CONTENT_URI, cv);

		MissionDetail detail = Robolectric.buildActivity(MissionDetail.class, new Intent(app, MissionDetail.class).setData(uri)).setup().get();
		Host.settle(500);
		((TextView) detail.findViewById(R.id.current_exp)).setText("100000");
		Cursor c = missions();
		c.moveToFirst();
		assertEquals(607107, c.getInt(c.getColumnIndex("LIST_ORDER")));
		// Using the 75000 food of pet 178, 8 pieces make 600000 and leave 607107 - 600000 = 7107
		// as the remainder shown below.
		assertEquals("x8", ((TextView) detail.findViewById(R.id.pieces_of_food)).getText().toString()); // 607107 / 75000
		assertEquals("+ 7107", ((TextView) detail.findViewById(R.id.remainder_exp)).getText().toString());

		detail.findViewById(R.id.delete_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(200);
		assertEquals(0, missions().getCount());
		assertTrue(detail.isFinishing());
	}
}
