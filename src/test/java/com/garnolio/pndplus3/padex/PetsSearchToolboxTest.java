/*
 * Covers the pet search screens over the sample pets. PetsSearchToolbox on an empty table hands
 * the user to MainDrawer. PetsPicker returns the tapped pet's code, and that pick then becomes the
 * toolbox's pick history, which opens in PetsViewer with a single page. The history tab also has
 * to reset the third type spinner.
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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class PetsSearchToolboxTest {

	private static <T extends Activity> T start(Class<T> c) {
		// setup runs the activity through create, start and resume; the settle lets its background
		// query fill the grid.
		T activity = Robolectric.buildActivity(c, new Intent(Pets.app(), c)).setup().get();
		Host.settle(1000);
		return activity;
	}

	private static void tap(GridView grid, int position) {
		// Builds the row itself and passes the adapter's id for that position, as a real tap on
		// the grid would.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
	}

	@Test
	public void anEmptyDatabaseSendsTheUserToTheGallery() {
		PetsSearchToolbox toolbox = start(PetsSearchToolbox.class);
		// No Pets.download here, so the table is empty, and the toolbox must warn, start
		// MainDrawer with the reason and finish.
		assertEquals(Pets.app().getString(R.string.pets_search_warning_empty_list), ShadowToast.getTextOfLatestToast());
		Intent main = shadowOf(toolbox).getNextStartedActivity();
		assertEquals(MainDrawer.class.getName(), main.getComponent().getClassName());
		assertEquals(R.string.pets_search_warning_empty_list, main.getIntExtra(MainDrawer.EXTRA_REASON, 0));
		assertTrue(toolbox.isFinishing());
	}

	@Test
	public void pickerReturnsTheCodeAndTheToolboxOpensItsPickHistoryInTheViewer() throws Exception {
		Pets.download();
		PetsPicker picker = start(PetsPicker.class);
		GridView grid = (GridView) picker.findViewById(R.id.search_grid);
		assertEquals(8, grid.getAdapter().getCount());
		// Position 4 in code order is 105, the code returned below.
		tap(grid, 4);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The code comes back as a string extra, not an int.
		assertEquals("105", shadowOf(picker).getResultIntent().getStringExtra("code"));
		assertTrue(picker.isFinishing());

		PetsSearchToolbox toolbox = start(PetsSearchToolbox.class);
		grid = (GridView) toolbox.findViewById(R.id.search_grid);
		((EditText) toolbox.findViewById(R.id.queryKeyword)).setText("Flame");
		Host.settle(500);
		// Three pets match "Flame".
		assertEquals(3, grid.getAdapter().getCount());
		// The pick segment shows only picked pets, which is just the 105 picked above.
		toolbox.findViewById(R.id.seg_pick).performClick();
		Host.settle(500);
		assertEquals(1, grid.getAdapter().getCount());
		tap(grid, 0);
		Intent open = shadowOf(toolbox).getNextStartedActivity();
		assertEquals("http://pad.skyozora.com/pets/105", open.getDataString());

		PetsViewer viewer = Robolectric.buildActivity(PetsViewer.class, open).setup().get();
		Host.settle(1000);
		assertFalse(viewer.isFinishing());
		// Opened from the pick history, the viewer pages through that history only, so it holds
		// one page.
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void theHistoryTabClearsTheThirdTypeOnScreenAsInTheQuery() throws Exception {
		Pets.download();
		PetsSearchToolbox toolbox = start(PetsSearchToolbox.class);
		Spinner type3 = (Spinner) toolbox.findViewById(R.id.type_spinner_3);
		// Any non-zero type will do; the history tab must put the spinner back to position 0.
		type3.setSelection(7);
		Host.settle(500);
		toolbox.findViewById(R.id.seg_history).performClick();
		Host.settle(500);
		assertEquals(0, type3.getSelectedItemPosition());
	}
}
