/*
 * Tests PetsViewer, which pages through pets with one fragment per pet. It uses PetOfflineFragment
 * cards when card_layout is left at its default and PetOnlineFragment web pages when it is false;
 * a code absent from the table is sent on to WebContentActivity instead. The tests cover the card
 * contents (materials, sources, evolutions), the browser menu, rebuilding after recreation, and
 * cards whose stored data is missing or has changed.
 */
package com.garnolio.pndplus3.padex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PetsViewerTest {

	private static PetsViewer open(int code) {
		// The viewer takes the pet from the data URI, whose last segment is the pet code.
		Intent intent = new Intent(Pets.app(), PetsViewer.class).setData(Uri.parse("http://pad.skyozora.com/pets/" + code));
		PetsViewer viewer = Robolectric.buildActivity(PetsViewer.class, intent).setup().get();
		// Long settle so the pager and its fragments are built before the test looks at them.
		Host.settle(2000);
		return viewer;
	}

	/** The offline card of the pet, once its background load has filled it in. */
	private static View card(PetsViewer viewer, int code) {
		for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
			if (f instanceof PetOfflineFragment && ((PetOfflineFragment) f).pet.code == code) {
				TextView name = (TextView) f.getView().findViewById(R.id.pet_name);
				for (int i = 0; i < 100 && name.getText().length() == 0; i++) Host.settle(100);
				return f.getView();
			}
		}
		return null;
	}

	@Test
	public void viewerPagesThroughOfflineCardsAndOpensTheCurrentPetInABrowser() throws Exception {
		Pets.download();
		PetsViewer viewer = open(104);
		// The pager lists 101 onward, so 104 is at index 3.
		assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		View card = card(viewer, 104);
		assertEquals("Red Mask", ((TextView) card.findViewById(R.id.pet_name)).getText().toString());
		// 102 and 103 use it as a material; two dungeons drop it.
		assertEquals(2, ((ViewGroup) card.findViewById(R.id.pets_as_food)).getChildCount());
		assertEquals(2, ((ViewGroup) card.findViewById(R.id.pet_source)).getChildCount());
		View warlord = card(viewer, 103);
		// Card 103 is read while the pager still holds it as a neighbour of the current page.
		assertEquals("2500", ((TextView) warlord.findViewById(R.id.pet_max_hp)).getText().toString());
		// 101 -> 102 -> 103: two evolutions, the roadmap shows three pets and two arrows.
		assertEquals(2, ((ViewGroup) warlord.findViewById(R.id.pet_evolution)).getChildCount());
		assertEquals(5, ((ViewGroup) warlord.findViewById(R.id.pet_roadmap)).getChildCount());

		// The browser action wraps a VIEW of the current pet's page in a chooser.
		shadowOf(viewer).clickMenuItem(R.id.action_open_browser);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("http://pad.skyozora.com/pets/104", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void aCodeNotInTheListOpensTheWebPageAndWithoutCardLayoutPagesAreWebPages() throws Exception {
		Pets.download();
		// 999 is not stored, so the viewer opens WebContentActivity with the same URI and
		// finishes.
		PetsViewer viewer = open(999);
		Intent web = shadowOf(viewer).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://pad.skyozora.com/pets/999", web.getDataString());
		assertTrue(viewer.isFinishing());

		// With card_layout false, each page is a PetOnlineFragment showing a WebView instead of a
		// card.
		PreferenceManager.getDefaultSharedPreferences(Pets.app()).edit().putBoolean("card_layout", false).commit();
		viewer = open(105);
		// Extra settle so the page has loaded its HTML.
		Host.settle(3000);
		WebView page = null;
		for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
			if (f instanceof PetOnlineFragment && ((PetOnlineFragment) f).pet.code == 105) page = ((PetOnlineFragment) f).webContent;
		}
		// The page content is loaded through loadDataWithBaseURL, and it must contain the pet's
		// name.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Blue Mask"));
	}

	@Test
	public void aRotatedViewerStaysOnItsPetAndRebuildsItsCard() throws Exception {
		Pets.download();
		Intent intent = new Intent(Pets.app(), PetsViewer.class).setData(Uri.parse("http://pad.skyozora.com/pets/104"));
		// The controller is kept so the same activity can be recreated, as on a rotation.
		ActivityController<PetsViewer> controller = Robolectric.buildActivity(PetsViewer.class, intent).setup();
		Host.settle(2000);
		// After recreate the viewer must stay open on index 3 and refill the card for 104.
		controller.recreate();
		Host.settle(2000);
		PetsViewer viewer = controller.get();
		assertFalse(viewer.isFinishing());
		assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Red Mask", ((TextView) card(viewer, 104).findViewById(R.id.pet_name)).getText().toString());
	}

	@Test
	public void aPetWithNoAwakeningUrlsStillGetsItsCard() throws Exception {
		Pets.download();
		ContentValues none = new ContentValues();
		// A null AWAKENS_DESCRIPTION must still give a card, with the megas section hidden.
		none.putNull("AWAKENS_DESCRIPTION");
		Pets.app().getContentResolver().update(DataProvider.PETS_CONTENT_URI, none, "_id = ?", new String[] { "104" });
		View card = card(open(104), 104);
		assertEquals("Red Mask", ((TextView) card.findViewById(R.id.pet_name)).getText().toString());
		assertEquals(View.GONE, card.findViewById(R.id.pet_megas).getVisibility());
	}

	@Test
	public void aCardLoadsWhenNoStoredPetHasItsSkillAnyMore() throws Exception {
		Pets.download();
		PetsViewer viewer = open(104);
		// A later download renamed the skill of 101 to 103 while the viewer was open.
		ContentValues renamed = new ContentValues();
		renamed.put("ACTIVE_SKILL_NAME", "Fire Breath");
		Pets.app().getContentResolver().update(DataProvider.PETS_CONTENT_URI, renamed, "ACTIVE_SKILL_NAME = ?", new String[] { "Flame Breath" });
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0, false);
		assertEquals("Flame Pup", ((TextView) card(viewer, 101).findViewById(R.id.pet_name)).getText().toString());
	}
}
