/*
 * Wires the spinners and cost fields of a pet search layout to public filter fields, then turns
 * those fields into CursorLoader queries on the pets content provider. initializeView must run
 * first: each spinner selection or cost edit stores the new value in a field and calls onQueryPet,
 * which does nothing here, so a subclass overriding it learns of every change.
 * getPetSearchCursorLoader reads the fields at call time and builds one SQL selection with bind
 * arguments; the setters and reset only move widgets and depend on the same initialized views. The
 * other loaders list recently viewed, recently picked, or unrated pets.
 */
package com.garnolio.pndplus3.padex;

import android.content.Context;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

public class AdvancePetSearchDelegate {
	private static final String TAG = "AdvancePetSearchDelegate";
	
	Spinner color_spinner_1 = null;
	Spinner color_spinner_2 = null;
	Spinner type_spinner_1 ;
	Spinner type_spinner_2 = null;
	Spinner type_spinner_3 = null;
	Spinner star_max_spinner = null;
	Spinner star_min_spinner = null;
	Spinner active_skill_spinner = null;
	Spinner sorter = null;

	public EditText cost_min = null;
	public EditText cost_max = null;
	
	public String keyword = "";
	public int color1 = 0;
	public int color2 = 0;
	public int type1 = 0;
	public int type2 = 0;
	public int type3 = 0;
	public int star_min = 1;
	public int star_max = 8;
	public int active_skill = 0;
	public int sort      = 0;

	/**
	 * Spinner adapter whose items are drawable resource ids; each row shows its id in the view
	 * with id image, so both layouts must contain one.
	 */
	public static class ImageAdapter extends ArrayAdapter<Integer> {
		Context mContext = null;
		LayoutInflater inflater = null;
		
		int drop_down_view_layout = R.layout.spinner_padex_type_or_color_dropdown_view;
		int view_layout           = R.layout.spinner_padex_type_or_color_item_view;
		static final int default_drop_down_view_layout = 
				R.layout.spinner_padex_type_or_color_dropdown_view;
		static final int default_view_layout = R.layout.spinner_padex_type_or_color_item_view;
				
		public ImageAdapter(Context context, Integer[] drawables) {
			this(context, default_view_layout, default_drop_down_view_layout, drawables);
		}
		
		public ImageAdapter(Context context, int view_resid, int drop_down_resid, Integer[] imageIDs) {
			super(context, view_resid, imageIDs);
			
			view_layout = view_resid;
			drop_down_view_layout = drop_down_resid;
			mContext = context;
			
			inflater = 
				(LayoutInflater) mContext.getSystemService( 
						   Context.LAYOUT_INFLATER_SERVICE); 
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (convertView == null) {
				// Inflated without a parent; a recycled convertView is reused as is and only its
				// image is replaced.
				v = inflater.inflate(
						drop_down_view_layout, null);
			}  
			
			ImageView imageView = (ImageView) v.findViewById(R.id.image);
                 
			imageView.setImageResource(getItem(position));

			return v;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            
			View v = convertView;
			if (convertView == null) {
				v = inflater.inflate(
						view_layout, null);
			}              

			ImageView imageView = (ImageView) v.findViewById(R.id.image);
                 
			imageView.setImageResource(getItem(position));

			return v;
		}        
	}
	
	/**
	 * The ordinal is used directly as a sorter position, so the order must match the sort_spinner
	 * array and the first seven entries of sortOptions (COST is 5, RARITY is 6).
	 */
	public static enum SortBy {
		CODE, EXP, HP, ATK, RECOVER, COST, RARITY
	}
	
	public void initializeView(View rootView, final Context context) {
		initializeView(rootView, context, false);
	}
	/**
	 * color_spinner_1, type_spinner_1 and sorter are used without null checks, so every layout
	 * passed in must contain them; the other views are optional.
	 */
	public void initializeView(View rootView, final Context context, boolean compact) {
		// color_spinner_1(main color)
		color_spinner_1 = (Spinner)rootView.findViewById(R.id.color_spinner_1);
		// Shared by both color spinners; position 0 is the mixed gem, which the query treats as no
		// color filter.
		ImageAdapter color_adapter = new ImageAdapter(context,
				new Integer[] {
						R.drawable.gem_mix,
						R.drawable.gem_fire,
						R.drawable.gem_water,
						R.drawable.gem_wood,
						R.drawable.gem_light,
						R.drawable.gem_dark});
		color_spinner_1.setAdapter(color_adapter);
		color_spinner_1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The spinner position is stored as the color code the query compares against
				// COLOR1 or COLOR2.
				color1 = position;
				
				onQueryPet();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// color_spinner_2(sub color)
		color_spinner_2 = (Spinner)rootView.findViewById(R.id.color_spinner_2);
		if(color_spinner_2 != null)
		{
			color_spinner_2.setAdapter(color_adapter);
			color_spinner_2.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					color2 = position;
					
					onQueryPet();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		// type_spinner_1(main type)
		type_spinner_1 = (Spinner)rootView.findViewById(R.id.type_spinner_1);
		// Shared by all three type spinners, so a position means the same type code in every slot;
		// setType relies on this order too.
		ImageAdapter type_adapter = new ImageAdapter(context,
				new Integer[] {
						R.drawable.id_mix,
						R.drawable.id_dragon,
						R.drawable.id_balance,
						R.drawable.id_recover,
						R.drawable.id_attack,
						
						R.drawable.id_fat,
						R.drawable.id_god,
						R.drawable.id_evolve,
						R.drawable.id_metal,
						R.drawable.id_special,
						
						R.drawable.id_evil,
						R.drawable.id_awake,
						R.drawable.id_machine});
		type_spinner_1.setAdapter(type_adapter);
		type_spinner_1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				type1 = position;
				
				onQueryPet();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// type_spinner_2(sub type)
		type_spinner_2 = (Spinner)rootView.findViewById(R.id.type_spinner_2);
		if(type_spinner_2 != null)
		{
			type_spinner_2.setAdapter(type_adapter);
			type_spinner_2.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					type2 = position;
					
					onQueryPet();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		// type_spinner_3(second sub type)
		type_spinner_3 = (Spinner)rootView.findViewById(R.id.type_spinner_3);
		if(type_spinner_3 != null)
		{
			type_spinner_3.setAdapter(type_adapter);
			type_spinner_3.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					type3 = position;
					
					onQueryPet();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		star_min_spinner = (Spinner)rootView.findViewById(R.id.star_min_spinner);
		star_max_spinner = (Spinner)rootView.findViewById(R.id.star_max_spinner);

		ArrayAdapter<CharSequence> star_adapter = ArrayAdapter.createFromResource(
		        context, R.array.star_spinner, android.R.layout.simple_spinner_item);
		//set adapter layout
		star_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//attach to spinner
		if(star_min_spinner != null)
		{
			star_min_spinner.setAdapter(star_adapter);
			star_min_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					// Positions are zero based while stars start at 1, so position 0 gives
					// star_min 1.
					star_min = position+1;
					onQueryPet();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		if(star_max_spinner != null)
		{
			star_max_spinner.setAdapter(star_adapter);
			// Set before the listener is attached so the shown position matches the default of 8
			// stars (position 7); the star_spinner array therefore needs at least eight entries.
			star_max_spinner.setSelection(star_max-1);
			star_max_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					star_max = position+1;
					onQueryPet();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		
		active_skill_spinner = (Spinner)rootView.findViewById(R.id.active_skill);
		if(active_skill_spinner != null)
		{
			// The position indexes active_skill_options in the query, so that array must line up
			// with active_skill_spinner.
			ArrayAdapter<CharSequence> active_skill_adapter = ArrayAdapter.createFromResource(
					context, R.array.active_skill_spinner, R.layout.spinner_padex_active_skill_item_view);
			active_skill_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    active_skill_spinner.setAdapter(active_skill_adapter);
		    active_skill_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					
					active_skill = position;
					onQueryPet();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
		    });
		}
		
		sorter = (Spinner) rootView.findViewById(R.id.sorter);
		ArrayAdapter<CharSequence> sort_adapter = ArrayAdapter.createFromResource(
				context, R.array.sort_spinner, R.layout.spinner_padex_sort_item_view);
		sort_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    //attach to spinner
		sorter.setAdapter(sort_adapter);
		sorter.setOnItemSelectedListener(new OnItemSelectedListener() {
		
		@Override
	    	public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
	    		
				sort = position;
				onQueryPet();
			}
		
	    	@Override
	    	public void onNothingSelected(AdapterView<?> parent) {}
	    
		});
		
		// One watcher serves both fields and only signals a change; the text is parsed later by
		// getCostMin and getCostMax.
		TextWatcher cost_change_listener = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onQueryPet();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		}; 
		
	    cost_min = (EditText)rootView.findViewById(R.id.cost_min);
	    cost_max = (EditText)rootView.findViewById(R.id.cost_max);
	    if(cost_min != null) {
	    	cost_min.addTextChangedListener(cost_change_listener);
	    }
	    if(cost_max != null) {
	    	cost_max.addTextChangedListener(cost_change_listener);
	    }
	}
	
	/**
	 * The text is stored as given; a non-numeric value later falls back to 110 in getCostMax.
	 */
	public void setCost(String max_cost) {
		if(cost_max != null)
		{
			cost_max.setText(max_cost);
		}
	}
	
	public void setRarity(String max_star) {
		if(star_max_spinner != null) {
			// "5" selects position 4, which the listener turns back into star_max 5; text that is
			// not an integer throws NumberFormatException.
			star_max_spinner.setSelection(Integer.parseInt(max_star)-1);
		}
	}
	
	public void setType(String type, Context context) {
		if(type_spinner_1 != null) {
			String[] skyzora_maintype_compact_search = 
					context.getResources().getStringArray(R.array.skyzora_maintype_compact_search);
			// Looks up the type name in skyzora_maintype_compact_search and selects the same
			// index; with no match the spinner keeps its current type.
			for(int i=0; i<skyzora_maintype_compact_search.length; i++) {
				if(type.equals(skyzora_maintype_compact_search[i])) {
					type_spinner_1.setSelection(i);
					break;
				}
			}
		}
	}
	
	public void setSortBy(SortBy sortby) {
		if(sorter != null) {
			sorter.setSelection(sortby.ordinal());
		}
	}
	
	/**
	 * Drops the view references so the delegate does not keep the layout alive; the filter values
	 * stay, and reset needs initializeView to run again first.
	 */
	public void destoryView() {
			
		color_spinner_1 = null;
		color_spinner_2 = null;
		type_spinner_1 = null;
		type_spinner_2 = null;
		star_max_spinner = null;
		star_min_spinner = null;
		sorter = null;

		cost_min = null;
		cost_max = null;
	}
	
	/**
	 * star_max_spinner, cost_max and sorter are used without null checks here as well.
	 */
	public void reset() {
		color_spinner_1.setSelection(0);
		if(color_spinner_2 != null)
			color_spinner_2.setSelection(0);
		type_spinner_1.setSelection(0);
		if(type_spinner_2 != null)
			type_spinner_2.setSelection(0);
		if(type_spinner_3 != null)
			type_spinner_3.setSelection(0);
		if(star_min_spinner != null)
			star_min_spinner.setSelection(0);
		// Position 7 and the texts "0" and "110" match the field defaults and the cost fallbacks,
		// which the query treats as no limit.
		star_max_spinner.setSelection(7);
		if(cost_min != null)
			cost_min.setText("0");
		cost_max.setText("110");	
		sorter.setSelection(0);
		
		// Fields are also set directly, since selecting a position that is already shown does not
		// fire onItemSelected.
		color1 = 0;
		color2 = 0;
		type1  = 0;
		type2  = 0;
		type3  = 0;
		star_min = 1;
		star_max = 8;
		sort   = 0;
	}
	
	public void setKeyword(String query) {
		this.keyword = query;
	}
	
	public boolean isKeywordEmpty() {
		return keyword.equals("");
	}
	
	protected void onQueryPet() {
		
	}
	
	public CursorLoader getPetSearchCursorLoader(Context context) {
		return getPetSearchCursorLoader(context, getCostMin(), getCostMax());
	}
	
	/**
	 * Empty or non-numeric text, or a missing field, gives "0", so the string is always a valid
	 * integer.
	 */
	public String getCostMin() {
		int c_min = 0;
		try {
			if(cost_min != null) {
				c_min = Integer.parseInt(cost_min.getText().toString());
			} else {
				c_min = 0;
			}
		} catch(Exception e) { }
		return String.valueOf(c_min);
	}
	
	public String getCostMax() {
		// Any failure, including a missing cost_max view, leaves 110; for example an empty field
		// yields "110".
		int c_max = 110;
		try {
			c_max = Integer.parseInt(cost_max.getText().toString());
		} catch(Exception e) { }
		return String.valueOf(c_max);
	}
	
	/**
	 * Indexed by the sorter position; the last two entries have no SortBy constant.
	 */
	String[] sortOptions = new String[] {
			"_id",
			"MAX_EXP" + " DESC",
			"MAX_HP" + " DESC",
			"MAX_ATK" + " DESC",
			"MAX_RECOVER" + " DESC",
			"COST" + " DESC",
			"RARITY" + " DESC",
			"PCOIN" + " DESC",
			"ACTIVE_SKILL_MINIMUM_COOLDOWN" + " ASC",
	};
	
	/**
	 * Both cost strings are parsed again here, so callers of this overload must pass integers or a
	 * NumberFormatException is thrown.
	 */
	public CursorLoader getPetSearchCursorLoader(Context context, String c_min, String c_max) {
		
		// The selection holds 27 placeholders and the argument array supplies 27 values in the
		// same order, so adding a clause means adding its values at the matching position.
		return new CursorLoader(
				context, DataProvider.PETS_CONTENT_URI,
				null,
				String.format("(%s LIKE ? or %s LIKE ? or %s LIKE ? " + 
				"or %s LIKE ? or %s LIKE ? or %s LIKE ?) " + 
				"and (%s = ? or ? = '0') and (%s = ? or ? = '0') "+
				"and (%s = ? or %s = ? or %s = ? or ? = '0') " +
				"and (%s = ? or %s = ? or %s = ? or ? = '0') " +
				"and (%s = ? or %s = ? or %s = ? or ? = '0') " +
				"and (%d <> 5 or %s > 0) and (%d <> 6 or %s > 0)" +
				"and (%s >= ? or 1 == %d) and (%s <= ? or 8 == %d)" +
				"and (%s >= ? or 0 == %d) and (%s <= ? or 110 == %d)" +
				"and (%s LIKE ?)",
				"_id",
				"NAME",
				"PASSIVE_SKILL_DESCRIPTION",
				"PASSIVE_SKILL_NAME",
				"ACTIVE_SKILL_NAME",
				"TAGS",
				"COLOR1",
				"COLOR2",
				"TYPE1",
				"TYPE2",
				"TYPE3",
				"TYPE1",
				"TYPE2",
				"TYPE3",
				"TYPE1",
				"TYPE2",
				"TYPE3",
				sort, "COST",
				sort, "RARITY",
				"RARITY", star_min,
				"RARITY", star_max,
				"COST", Integer.parseInt(c_min),
				"COST", Integer.parseInt(c_max),
				"ACTIVE_SKILL_DESCRIPTION"),
				new String[] {
					keyword + "%",
					"%" + keyword + "%",
					"%" + keyword + "%",
					"%" + keyword + "%",
					"%" + keyword + "%",
					"%" + keyword + "%",
					String.valueOf(color1),
					String.valueOf(color1),
					String.valueOf(color2),
					String.valueOf(color2),
					String.valueOf(type1),
					String.valueOf(type1),
					String.valueOf(type1),
					String.valueOf(type1),
					String.valueOf(type2),
					String.valueOf(type2),
					String.valueOf(type2),
					String.valueOf(type2),
					String.valueOf(type3),
					String.valueOf(type3),
					String.valueOf(type3),
					String.valueOf(type3),
					String.valueOf(star_min),
					String.valueOf(star_max),
					c_min,
					c_max,
					context.getResources().getStringArray(R.array.active_skill_options)[active_skill],
				},
				sortOptions[sort]);
	}
	
	/**
	 * Lists pets with a non-empty LAST_ADHOC_ACCESS_TIME, newest first; it ignores the filter
	 * fields.
	 */
	public CursorLoader getPetSearchHistoryCursorLoader(Context context) {
		return new CursorLoader(
				context, DataProvider.PETS_CONTENT_URI,
				null,
				String.format("%s is not null and %s <> ''", 
					"LAST_ADHOC_ACCESS_TIME", 
					"LAST_ADHOC_ACCESS_TIME"),
				new String[] {
				},
				"LAST_ADHOC_ACCESS_TIME" + " DESC");
				
	}
	
	/**
	 * Same shape as the search history query, keyed on LAST_ADHOC_PICK_TIME instead.
	 */
	public CursorLoader getPetPickHistoryCursorLoader(Context context) {
		Log.v(TAG, "getPetPickHistoryCursorLoader");
		return new CursorLoader(
				context, DataProvider.PETS_CONTENT_URI,
				null,
				String.format("%s is not null and %s <> ''", 
					"LAST_ADHOC_PICK_TIME", 
					"LAST_ADHOC_PICK_TIME"),
				new String[] {
				},
				"LAST_ADHOC_PICK_TIME" + " DESC");
				
	}

	public CursorLoader getUnknownPetCursorLoader(Context context) {
		// pets whose RARITY is null or empty
		return new CursorLoader(
				context, DataProvider.PETS_CONTENT_URI,
				null,
				String.format("%s is null or %s = ''", 
					"RARITY", 
					"RARITY"),
				null,
				"_id");
	}
}
