/*
 * Drives PetGalleryFragment inside MainDrawer over the downloaded sample pets. The test opens it
 * the way PetsSearchToolbox does, then checks the list layout in each segment, the search box with
 * its filters, the row click that opens PetsViewer, and the two navigation lists. The navigation
 * lists depend on the earlier steps: the history list holds only the pet clicked during the
 * search, and the unknown list holds only pet 106, whose rarity was blanked beforehand.
 */
package com.garnolio.pndplus3.padex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PetGalleryFragmentTest {

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row, so the row reflects the current
		// segment and filter.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void galleryListsSegmentsSearchesHistoryAndUnknownPetsAndOpensTheViewer() throws Exception {
		Pets.download();
		ContentValues unknown = new ContentValues();
		// A blank RARITY on 106 is what later puts it, and only it, in the third navigation list.
		unknown.put("RARITY", "");
		Pets.app().getContentResolver().update(DataProvider.PETS_CONTENT_URI, unknown, "_id = ?", new String[] { "106" });
		// The way PetsSearchToolbox sends the user to the gallery.
		Intent intent = new Intent(Pets.app(), MainDrawer.class).putExtra(MainDrawer.EXTRA_REASON, R.string.pets_search_warning_empty_list);
		MainDrawer activity = Robolectric.buildActivity(MainDrawer.class, intent).setup().get();
		Host.settle(1000);
		PetGalleryFragment gallery = (PetGalleryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// mListView is read directly, which works because the test shares the fragment's package.
		ListView list = gallery.mListView;
		// All eight pets are listed, in code order, so row 0 is 101.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("101 Flame Pup", ((TextView) row(list, 0).findViewById(R.id.pet_title)).getText().toString());
		assertTrue(((TextView) row(list, 0).findViewById(R.id.pet_active_skill)).getText().toString().startsWith("Deals 5x ATK"));

		// The stat segment shows stats such as HP and hides the active skill line.
		activity.findViewById(R.id.seg_stat).performClick();
		Host.settle(500);
		assertEquals("1200", ((TextView) row(list, 1).findViewById(R.id.hp)).getText().toString());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.pet_active_skill).getVisibility());
		activity.findViewById(R.id.seg_mega).performClick();
		Host.settle(500);
		// The mega segment gives row 2 three children in its megas container.
		assertEquals(3, ((android.view.ViewGroup) row(list, 2).findViewById(R.id.pet_megas)).getChildCount());

		gallery.searchMenuItem.expandActionView();
		// Expanding the search item shows the filter strip, and collapsing it hides the strip
		// again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filters_scroll).getVisibility());
		((SearchView) gallery.searchMenuItem.getActionView()).setQuery("Mask", false);
		Host.settle(500);
		assertEquals(4, list.getAdapter().getCount());
		// The id passed here, 105, is the one the viewer's data URI is built from; the search
		// keyword travels along as the keyword extra.
		list.performItemClick(row(list, 1), 1, 105);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(PetsViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("http://pad.skyozora.com/pets/105", viewer.getDataString());
		assertEquals("Mask", viewer.getStringExtra("keyword"));
		// Collapsing clears the query, so the list returns to all eight pets.
		gallery.searchMenuItem.collapseActionView();
		Host.settle(500);
		assertEquals(View.GONE, activity.findViewById(R.id.filters_scroll).getVisibility());
		assertEquals(8, list.getAdapter().getCount());

		// Navigation item 1 lists history, which by now holds only 105, the pet opened above.
		activity.getActionBar().setSelectedNavigationItem(1);
		Host.settle(500);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(105, list.getAdapter().getItemId(0));
		// Navigation item 2 lists the pets with no rarity, which is only 106.
		activity.getActionBar().setSelectedNavigationItem(2);
		Host.settle(500);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(106, list.getAdapter().getItemId(0));
	}
}
