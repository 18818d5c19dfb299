package com.garnolio.pndplus3.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.padex.nodes.PetsJson.Pet;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Token field of pets: each token shows the pet's thumbnail and, like the collapsed team summary,
 * its ad hoc mega level.
 */
public class PetsCompletionView extends TokenCompleteTextView {
	int[] megas = new int[]{R.drawable.mega_0, R.drawable.mega_1,
			R.drawable.mega_2, R.drawable.mega_3,
			R.drawable.mega_4, R.drawable.mega_5,
			R.drawable.mega_6, R.drawable.mega_7,
			R.drawable.mega_8, R.drawable.mega_9,
			};

	public PetsCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View getViewForObject(Object object) {
		Pet pet = (Pet) object;
		View view = LayoutInflater.from(getContext()).inflate(R.layout.mini_pet_token, (ViewGroup) getParent(), false);
		((ImageView) view.findViewById(R.id.pet_thumbnail_cache)).setImageURI(
				Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, pet.getStrCode()));
		// adhoc_mega 0 shows no hint, the mega URL count shows the star, other values a mega level.
		if (pet.adhoc_mega != 0) {
			String[] mega_urls = pet.getMegaUrls();
			((ImageView) view.findViewById(R.id.mega_hint)).setImageResource(
					mega_urls != null && pet.adhoc_mega == mega_urls.length ? R.drawable.mega_star
							: megas[Math.min(pet.adhoc_mega, megas.length - 1)]);
		}
		return view;
	}

	@Override
	protected Object defaultObject(String completionText) {
		// Only pets offered by the adapter become tokens.
		return null;
	}
}
