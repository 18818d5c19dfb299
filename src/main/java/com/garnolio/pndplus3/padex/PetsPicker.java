/*
 * Pet picker dialog built on PetsSearchToolbox. Choosing a pet stamps its LAST_ADHOC_PICK_TIME
 * with the current time and returns its code to the caller as the "code" extra with RESULT_OK,
 * then closes.
 */
package com.garnolio.pndplus3.padex;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

public class PetsPicker extends PetsSearchToolbox {
	private static final String TAG = "PetsPicker";

	@Override
	protected int getRootHolderHeightInPortrait(Display display) {
		// In portrait the root takes 90% of display height, e.g. 1280 pixels gives 1152.
		return (int) (display.getHeight() * 0.9);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialog_pets_picker;
	}

	@Override
	protected void onPetSelected(PetsJson.Pet p) {
		ContentValues cv = new ContentValues();
		cv.put("LAST_ADHOC_PICK_TIME", System.currentTimeMillis());
		// The update count is only logged; the result is returned even if no row matched.
		int updateOrInsertCount = getContentResolver().update(DataProvider.PETS_CONTENT_URI,
				cv, String.format("%s = ?", "_id"), new String[] { p.getStrCode() });
		Log.v(TAG, "updated: " + updateOrInsertCount);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("code", p.getStrCode());

		i.putExtras(b);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Left empty, so showing a pet has no effect in the picker.
	 */
	@Override
	protected void doShowPet(PetsJson.Pet pet) {
	}
}
