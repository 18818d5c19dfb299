/*
 * Models a growth mission that tracks how much experience a pet still needs, and how many food
 * pets of the mission's color cover it. Food candidates come from the pets content provider,
 * filtered by color and sorted by food experience in descending order, and getDefaultFood and the
 * detail spinner both rely on that same ordering. The list card and the detail card show the
 * pieces, the leftover experience and the remaining total. Edits in the detail card (current exp,
 * food choice, the waste button) change fields, save the whole object as JSON into the mission's
 * FORMULA column, and then recompute the card.
 */
package com.garnolio.pndplus3.mission.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.pageview.NoSuchPetException;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

public class GrowthMission extends AbsMission {
	private static final String TAG = "GrowthMission";
	/**
	 * Experience needed to reach max level; the amount still needed is total_experience minus
	 * current_exp throughout the class.
	 */
	public int total_experience = -1;
	public int current_exp = 0;
	/**
	 * Pet code of the chosen food, or -1 when none is chosen, in which case bindItemView draws
	 * nothing food-related.
	 */
	public int food = -1;
	/**
	 * Cached pet row for food; bindItemView requeries it only when its code no longer matches
	 * food.
	 */
	public PetsJson.Pet food_pet = null;
	public int exp_class = 0;
	/**
	 * Filters the food query by the COLOR1 column.
	 */
	public int color;
	
	/**
	 * One suffix per recursion level of coolFormat, one per factor of 1000.
	 */
	private static char[] suffixes = { 'k', 'm', 'b', 't' };
	
	public GrowthMission() {
		
	}
	
	public GrowthMission(Context context, String pet,int color, int exp_class, int total_experience, int current_exp) {
		this.type = DataProvider.MissionsTable.TYPE_GROWTH;
		this.pet = pet;
		this.color = color;
		this.exp_class = exp_class;
		this.total_experience = total_experience;
		this.current_exp = current_exp;
		// getDefaultFood reads color, total_experience and current_exp, so it must run after those
		// fields are assigned.
		PetsJson.Pet default_food = getDefaultFood(context);
		// With no food pet of this color, no food is chosen (-1).
		this.food = default_food != null ? default_food.code : -1;
	}
	
	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.skyozora_growth_mission);
	}
	
	@Override
	public void bindItemView(View convertView) {
		super.bindItemView(convertView);
		if (this.food != -1) {
			// Requery only when the cache is empty or stale, so rebinding the same card skips the
			// database.
			if (this.food_pet == null
					|| !this.food_pet.getStrCode()
							.equals(String.valueOf(this.food))) {
				Cursor cursor = convertView.getContext().getContentResolver()
						.query(DataProvider.PETS_CONTENT_URI,
								null,
								String.format("%s = ?", "_id"),
								new String[] { String.valueOf(this.food) },
								"FOOD_EXP DESC");
				// Assumes the food row still exists; getInstance reads the first row.
				cursor.moveToFirst();
				this.food_pet = PetsJson.Pet
						.getInstance(cursor);
				cursor.close();
			}
				
			ImageView material = (ImageView) convertView
					.findViewById(R.id.material);
			material.setImageURI(Uri.withAppendedPath(
					DataProvider.PETS_CONTENT_URI,
					this.food_pet.getStrCode()));

			TextView pieces_of_food = (TextView) convertView
					.findViewById(R.id.pieces_of_food);
			// For example, with 100000 exp still needed and a food worth 45000, this gives 2
			// pieces and a remainder of 100000 - 90000 = 10000, shown as "+ 10000".
			int pieces = getPiecesOfFood(this.food_pet,this.current_exp);
			pieces_of_food.setText(String.format("x%d", pieces));

			TextView remainder_exp = (TextView) convertView
					.findViewById(R.id.remainder_exp);
			int remainder = (total_experience - this.current_exp)
					- this.food_pet.food_exp * pieces;
			remainder_exp.setText(String.format("+ %d", remainder));

			TextView total_exp = (TextView) convertView
					.findViewById(R.id.total_exp);
			// The list card uses the compact coolFormat form, while the detail card prints the
			// full number.
			total_exp.setText(String.format("= %s Exp.", coolFormat((total_experience - this.current_exp),0)));
		}
	}

	@Override
	public void bindDetailView(final View convertView) {
		super.bindDetailView(convertView);
		
		TextView max_exp = (TextView) convertView.findViewById(R.id.max_exp);
		max_exp.setText(String.format("%d (Lv.Max)",this.total_experience));

		
		Button warning_too_waste = (Button) convertView.findViewById(R.id.warning_too_waste);
		warning_too_waste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PetsJson.Pet new_food = getDefaultFood(convertView.getContext());
				if (new_food == null)
					return;
				GrowthMission.this.food = new_food.code;
				GrowthMission.this.food_pet = new_food;
				
				ContentValues values = new ContentValues();
				// The whole mission, new food included, is serialised as JSON and written to its
				// row by _id; the view is recomputed only if a row was actually updated.
				values.put("FORMULA", new Gson().toJson(GrowthMission.this));
				int updated = convertView.getContext().getContentResolver().update(
						DataProvider.MISSIONS_CONTENT_URI,
						values,
						String.format("%s=?", "_id"), 
						new String[]{String.valueOf(GrowthMission.this._id)});
				if (updated > 0)
					bindCalculation(convertView, current_exp);
			}
		});
			

		EditText current_exp_input = (EditText) convertView
				.findViewById(R.id.current_exp);
		// The mission fields the listeners below read are the outer instance's, so the values they
		// save reflect each edit.
		current_exp_input.setText(String.format("%d", this.current_exp));

		current_exp_input.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.v(TAG, "onTextChanged: " + s);
				int input_exp;
				try {
					// Non-numeric or empty text leaves current_exp unchanged, but the save below
					// still runs with the old value.
					input_exp = Integer.parseInt(s.toString());
					current_exp = input_exp;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				ContentValues values = new ContentValues();
				values.put("FORMULA", new Gson().toJson(GrowthMission.this));
				// Missions are ordered by the experience they still need.
				values.put("LIST_ORDER", total_experience - current_exp);
				int updated = convertView.getContext().getContentResolver().update(
						DataProvider.MISSIONS_CONTENT_URI,
						values,
						String.format("%s=?", "_id"), 
						new String[]{String.valueOf(GrowthMission.this._id)});
				Log.v(TAG,"updated: "+ updated);
				if (updated > 0)
					bindCalculation(convertView, current_exp);
			}
		});

		Spinner food_spinner = (Spinner) convertView.findViewById(R.id.food_spinner);
		
		// Counts rows before the one whose _id equals food; if none matches, position ends equal
		// to the row count and is reset to 0, the top (highest exp) food.
		int position = 0;
		Cursor food_cursor = getFoodCursor(convertView.getContext());
		while (food_cursor.moveToNext()) {
			if (food_cursor.getInt(food_cursor.getColumnIndex("_id")) == food) {
				break;
			} else {
				position += 1;
			}
		}	
		if (position >= food_cursor.getCount())
			position = 0;
		
		// Rewinds the cursor after the scan before the adapter takes it over.
		food_cursor.moveToFirst();
		if (food_spinner.getAdapter() == null) {
			ImageCursorAdapter foodAdapter = new ImageCursorAdapter(convertView.getContext(), food_cursor);
			foodAdapter.setDropDownViewResource(R.layout.spinner_mission_cardexpand_food_dropdown_view);
			food_spinner.setAdapter(foodAdapter);
		} else {
			((ImageCursorAdapter) food_spinner.getAdapter()).changeCursor(food_cursor);
		}
		
		food_spinner.setSelection(position);
		food_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor new_food_cursor = getFoodCursor(convertView.getContext());
				// A fresh query is made here; the spinner position maps to a row only because it
				// uses the same filter and FOOD_EXP DESC order as the adapter's cursor.
				new_food_cursor.moveToPosition(position);
				PetsJson.Pet new_food = PetsJson.Pet
						.getInstance(new_food_cursor);
				new_food_cursor.close();
				GrowthMission.this.food = new_food.code;
				GrowthMission.this.food_pet = new_food;
				
				ContentValues values = new ContentValues();
				values.put("FORMULA", new Gson().toJson(GrowthMission.this));
				int updated = convertView.getContext().getContentResolver().update(
						DataProvider.MISSIONS_CONTENT_URI,
						values,
						String.format("%s=?", "_id"), 
						new String[]{String.valueOf(GrowthMission.this._id)});
				if (updated > 0)
					bindCalculation(convertView, current_exp);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		bindCalculation(convertView, this.current_exp);
	}
	
	/**
	 * Reads food_pet directly, so nothing is worked out before food_pet is set.
	 */
	private void bindCalculation(View convertView, int current_exp) {
		// Uses the current_exp argument rather than the field, so callers pass the value to show.
		Log.v(TAG, "bindCalculation: "+ current_exp);
		if (this.food_pet == null)
			return;
		Spinner food_spinner = (Spinner) convertView.findViewById(R.id.food_spinner);
		
		// Same position search as in bindDetailView, so the spinner follows a food changed by the
		// waste button.
		int position = 0;
		Cursor food_cursor = getFoodCursor(convertView.getContext());
		while (food_cursor.moveToNext()) {
			if (food_cursor.getInt(food_cursor.getColumnIndex("_id")) == food) {
				break;
			} else {
				position += 1;
			}
		}	
		if (position >= food_cursor.getCount())
			position = 0;
		food_cursor.close();
		food_spinner.setSelection(position);
		
		
		TextView pieces_of_food = (TextView) convertView.findViewById(R.id.pieces_of_food);
		int pieces = getPiecesOfFood(this.food_pet,current_exp);
		pieces_of_food.setText(String.format("x%d", pieces));

		TextView remainder_exp = (TextView) convertView
				.findViewById(R.id.remainder_exp);
		int remainder = (total_experience - current_exp)
				- this.food_pet.food_exp * pieces;
		remainder_exp.setText(String.format("+ %d", remainder));

		TextView total_exp = (TextView) convertView
				.findViewById(R.id.total_exp);
		// Unlike the list card, the total is printed in full here without coolFormat.
		total_exp.setText(String.format("= %d Exp.", (total_experience - current_exp)));
		
		
		EditText current_exp_input = (EditText) convertView
				.findViewById(R.id.current_exp);
		// Shows an alert icon at the right end of the input when the entered exp exceeds the
		// max-level total.
		if (this.total_experience < current_exp) {
			current_exp_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dialog_alert_holo_light, 0);
		} else {
			current_exp_input.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
    /**
     * Divides by 1000, keeping one decimal, and recurses per factor of 1000. For example, 1500
     * gives d = 1.5, which is not round and not above 9.99, so it becomes "1.5k". 1234567 gives
     * 1234.5, which recurses to 1.2 and becomes "1.2m". 12345 gives 12.3, which is above 9.99, so
     * the decimal is dropped and it becomes "12k".
     */
    private static String coolFormat(double exp, int iteration) {
        double d = (Long.valueOf((long)exp / 100) / 10.0);
        boolean isRound = (d*10) %10 == 0;

        return (d < 1000? //this determines the class, i.e. 'k', 'm' etc
            ((d > 99.9 || isRound || (!isRound && d > 9.99)? //this decides whether to trim the decimals
                (int) d * 10 / 10 : d + "") + "" + suffixes[iteration])
                : coolFormat(d, iteration+1));            
    }

	
	public PetsJson.Pet getDefaultFood(Context context) {
		Cursor cursor = getFoodCursor(context);
		PetsJson.Pet food = null;
		// Walks foods from largest to smallest exp and stops at the first one worth less than the
		// exp still needed. With 50000 needed and foods of 100000, 40000 and 5000, it picks 40000.
		// If none qualifies it returns the last (smallest) one, or null when there are no rows.
		while (cursor.moveToNext()) {
			food = PetsJson.Pet.getInstance(cursor);
			if (food.food_exp < this.total_experience - this.current_exp) {
				break; 
			}
		}
		cursor.close();
		return food;
	}

	public  Cursor getFoodCursor(Context context) {
		// Matches pets whose TYPE1 is 8 and whose color equals this mission's, with a non-empty,
		// nonzero FOOD_EXP; the caller must close the cursor.
		return context.getContentResolver()
				.query(DataProvider.PETS_CONTENT_URI,
						null,
						String.format(
								"%s = ? and %s = ? and %s is not null and %s <> '' and %s <> 0",
								"TYPE1", "COLOR1",
								"FOOD_EXP", "FOOD_EXP",
								"FOOD_EXP"), new String[] { "8",
								String.valueOf(this.color) },
						"FOOD_EXP DESC");
	}
	
	private int getPiecesOfFood(PetsJson.Pet food, int current_exp) {
		// Integer division rounds down, and the result is raised to at least 1. When the exp
		// needed is below one food's worth, one piece is used and the shown remainder goes
		// negative.
		int piece = (total_experience - current_exp)
				/ food.food_exp;
		if (piece == 0)
			piece = 1;
		return piece;
	}

	/**
	 * Looks up food by code and throws NoSuchPetException when the query fails or finds no row.
	 */
	public int getPiecesOfFood(Context context) throws NoSuchPetException {
		Cursor cursor = context.getContentResolver().query(
				DataProvider.PETS_CONTENT_URI, null,
				String.format("%s = ?", "_id"),
				new String[] { String.valueOf(this.food) },
				"FOOD_EXP DESC");
		PetsJson.Pet food_pet = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				food_pet = PetsJson.Pet.getInstance(cursor);
			}
			cursor.close();
		}
		if (food_pet == null) throw new NoSuchPetException();
		return getPiecesOfFood(food_pet,this.current_exp);
	}
	
	@Override
	public String toString() {
		return "GrowthMission [total_experience=" + total_experience
				+ ", current_exp=" + current_exp + ", color=" + color
				+ ", food=" + food + ", type=" + type + ", pet=" + pet
				+ ", pinned=" + pinned + ", pin_type=" + pin_type + ", count="
				+ count + "]";
	}
	
	@Override
	public View getBadgeView(Context context) {
		RelativeLayout mission_item = (RelativeLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.badge_growth_mission, null);

		ImageView target_pet = (ImageView) mission_item
				.findViewById(R.id.target_pet);
		target_pet.setTag(Uri.parse(String.format(
				"http://pad.skyozora.com/pets/%s", this.pet)));
		target_pet.setImageURI(Uri.withAppendedPath(
				DataProvider.PETS_CONTENT_URI, this.pet));

		
		int current_level;
		if (this.exp_class > 0) {
			try {

				TextView current_level_tv = (TextView) mission_item
						.findViewById(R.id.current_level_tv);
				// Level is floor(98 * (current_exp / (exp_class * 10000))^0.4 + 1). For example,
				// with exp_class 50 and current_exp 500000 the ratio is 1, giving Lv.99; at 0 exp
				// it gives Lv.1.
				current_level = (int) Math.floor(98.0
						* Math.pow((double) this.current_exp
								/ (this.exp_class * 10000), 0.4) + 1);
				current_level_tv.setText(String.format("Lv.%d", current_level));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return mission_item;
	}

	/**
	 * Spinner adapter that maps the FOOD_EXP column into the food_exp text and loads each row's
	 * pet image by its code.
	 */
	public static class ImageCursorAdapter extends SimpleCursorAdapter {
		static int drop_down_view_layout = R.layout.spinner_mission_cardexpand_food_dropdown_view;
		static int view_layout = R.layout.spinner_mission_cardexpand_food_item_view;
		Context mContext = null;
		LayoutInflater inflater = null;

		public ImageCursorAdapter(Context context, Cursor cursor) {
			super(context, view_layout, cursor,
					new String[] { "FOOD_EXP" },
					new int[] { R.id.food_exp });
			this.mContext = context;
			this.inflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			// Lets the superclass fill the text first; the image is then set from the same cursor
			// row.
			super.bindView(convertView, context, cursor);

			PetsJson.Pet item = PetsJson.Pet
					.getInstance(cursor);

			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			image.setImageURI(Uri.withAppendedPath(
					DataProvider.PETS_CONTENT_URI, item.getStrCode()));
		}
	}
	
	@Override
	public int getSpinnerItemLayoutId() {
		return R.layout.spinner_growth_mission_item_view;
	}
	
	@Override
	int getViewVisibility(View view) {
		// Views without an id stay visible.
		if (view.getId() == R.id.growth_detail || view.getId() == View.NO_ID) {
			return View.VISIBLE;
        } else {
        	return View.GONE;
        }
	}
}
