/*
 * Shows a searchable list of pets from the app's content provider in one of three modes: full
 * gallery, search history, or unknown pets. The mode value doubles as the loader ID, so changing
 * the drop-down, the search text, the filter panel or the skill segment restarts the matching
 * CursorLoader. onLoadFinished hands the cursor to PetsAdapter and decides between the empty text,
 * a download dialog and an outdated-list toast. PetsAdapter binds each row and renders skill HTML
 * through URLImageParser, which hands back placeholder URLDrawables that Volley fills in later.
 * Tapping a row opens PetsViewer with the current filter state, and history rows can be cleared in
 * multi-choice mode.
 */
package com.garnolio.pndplus3.padex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.talbetix.captechbuzz.model.images.ImageCacheManager;
import com.google.inject.Inject;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

import roboguice.inject.InjectResource;

public class PetGalleryFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener, AbsListView.MultiChoiceModeListener, MenuItem.OnActionExpandListener, RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "PetGalleryFragment";
	
	//LOAD CONSTANTS
	private static final int LOAD_FULL_GALLERY = 0;
	private static final int LOAD_SEARCH_HISTORY = 1;
	private static final int LOAD_UNKNOWN_PET = 2;
	
	/**
	 * Holds the current mode. onCreateLoader, the refresh handler, menu setup and row clicks all
	 * branch on it.
	 */
	private int mMode = LOAD_FULL_GALLERY;
	PetsAdapter mPetsAdapter;
	@Inject SharedPreferences mSharedPreferences;
	ListView mListView = null;
	TextView mEmpty;
	SegmentedRadioGroup segment_skill = null;
	RadioGroup color_choice = null, type_choice = null;
	/**
	 * Holds the search filters (keyword, colors, types, star and cost ranges). Its onQueryPet
	 * re-runs whichever loader matches the current mode, so the new filters take effect.
	 */
	public AdvancePetSearchDelegate mDelegate = new AdvancePetSearchDelegate() {
		@Override
		public void onQueryPet() {
			getLoaderManager().restartLoader(mMode, null, PetGalleryFragment.this);
		}
	};
	MenuItem searchMenuItem = null;
	/**
	 * Icons indexed by a pet's type value. bindView reads only indexes above 0, so entry 0 is
	 * never shown.
	 */
	Integer[] types = {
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
        R.drawable.id_machine
	};

	@InjectResource(R.string.pets_search_hint) String pets_search_hint;
	@InjectResource(R.string.pets_search_remove_history) String pets_search_remove_history;
	@InjectResource(R.string.pets_list_too_old_toast) String pets_list_too_old_toast;
	
	@Override
	public int getSubNavigationDropDownArrayResId() {
		return  R.array.drop_down_navi_gallery ;
	}
	

	/**
	 * The pull gesture is marked complete at once. In full gallery mode the refresh work is handed
	 * to the activity's refresh dialog, and the other modes do nothing.
	 */
	@Override public void onRefreshStarted(View view) {
		mPullToRefreshLayout.setRefreshComplete();
		switch(mMode) {
		case LOAD_FULL_GALLERY:
			getActivity().showDialog(MainDrawer.REFRESH_DIALOG);
			break;
		case LOAD_SEARCH_HISTORY:
			break;
		default:
		}
	}

	/**
	 * Remembers the mode the options menu was built for. onLoadFinished compares it with mMode and
	 * invalidates the menu when they differ.
	 */
	int mOptionsMenuMode = 0;
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.pets, menu);
        // The search view is wired up only when the menu is built in full gallery mode.
        // onLoadFinished invalidates the menu after a mode change, so this runs again.
        if(mMode == LOAD_FULL_GALLERY) {
	        searchMenuItem = menu.findItem(R.id.search);
	        SearchView searchView = (SearchView) searchMenuItem.getActionView();
	        searchView.setQueryHint(pets_search_hint);
	        
	        searchView.setOnQueryTextListener(this);
	        searchView.setOnCloseListener(this);
	        searchMenuItem.setOnActionExpandListener(this);
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent newIntent = null;
		switch (item.getItemId()) {
		case R.id.action_advance_search:
			newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.setData(Uri.parse("http://pad.skyozora.com/pets/"));
			startActivity(newIntent);
			break;
		default:
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Closing the search hides the filter panel, resets the delegate's filters and reloads, so
		// the list returns to its unfiltered state.
		getActivity().findViewById(R.id.filters_scroll).setVisibility(View.GONE);
		mDelegate.reset();
		mDelegate.onQueryPet();
		
		return true;
	}


	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		getActivity().findViewById(R.id.filters_scroll).setVisibility(View.VISIBLE);
		return true;
	}


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The drop-down position becomes the mode and the loader ID. Only search history allows
		// modal multi-select, which drives the clear-history action mode.
		mMode = itemPosition;
		getLoaderManager().restartLoader(mMode, null, this);
		switch(mMode) {
		case LOAD_FULL_GALLERY:
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.setMultiChoiceModeListener(null);
			break;
		case LOAD_SEARCH_HISTORY:
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			mListView.setMultiChoiceModeListener(this);
			break;
		case LOAD_UNKNOWN_PET:
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mListView.setMultiChoiceModeListener(null);
			break;
		default:
		}
		return true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen) {
		super.onPrepareOptionsMenu(menu, drawerOpen);
        // Search is offered only in full gallery mode and while the drawer is closed.
        menu.findItem(R.id.search).setVisible(!drawerOpen && mMode == LOAD_FULL_GALLERY);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
		mListView = (ListView) rootView.findViewById(android.R.id.list);
		mEmpty = (TextView) rootView.findViewById(android.R.id.empty);
		segment_skill = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_skill);
		
		// The delegate gets the root view so it can find its own filter widgets, such as the cost
		// fields read in onLoadFinished.
		mDelegate.initializeView(rootView, getActivity());
        PuzzleAlarmDBApp.getInstance().loadAdForMoney(rootView);
		
        return rootView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPullToRefreshForChildren( new int[]{ android.R.id.list, android.R.id.empty });
        
        String[] from = new String[] { "NAME", "ACTIVE_SKILL_DESCRIPTION", "PASSIVE_SKILL_DESCRIPTION" };
        // Created with a null cursor; the first onLoadFinished supplies the data. This needs
        // segment_skill, which onCreateView has already set, because PetsAdapter reads its checked
        // ID when it is built.
        mPetsAdapter = new PetsAdapter(getActivity(), R.layout.list_item_pet_cell, null, from, new int[] { R.id.pet_title, R.id.pet_active_skill, R.id.pet_passive_skill }, 0);
        mListView.setAdapter(mPetsAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);

        segment_skill.setOnCheckedChangeListener(this);
	}
	
	
	/**
	 * The delegate builds a query for each mode from its filters. An unknown ID falls through and
	 * returns null.
	 */
	@Override public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		CursorLoader cl = null;
		switch(loaderID) {
		case LOAD_FULL_GALLERY:
			cl = mDelegate.getPetSearchCursorLoader(getActivity());
			break;
		case LOAD_SEARCH_HISTORY:
			cl = mDelegate.getPetSearchHistoryCursorLoader(getActivity());
			break;
		case LOAD_UNKNOWN_PET:
			cl = mDelegate.getUnknownPetCursorLoader(getActivity());
			break;
		}
		return cl;
	}
	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished: " + loader.getId());
        // For unknown pets, logs every _id as a quoted, comma-separated list. The loop leaves the
        // cursor past the last row, so it is moved back to the first row before the adapter gets
        // it.
        if(loader.getId() == LOAD_UNKNOWN_PET) {
	        StringBuilder sb = new StringBuilder();
	        while (cursor.moveToNext()) {
	        	sb.append(String.format("\"%s\", ", cursor.getString(cursor.getColumnIndex("_id"))));
	        }
	        Log.v(TAG, "" +sb.toString());
	        cursor.moveToFirst();
        }
		mPetsAdapter.changeCursor(cursor);
		// Exactly one of the list and the empty view is visible, based on the row count.
		mListView.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
		mEmpty.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		
		// Cost bounds fall back to 0 and 110 when a field is blank or not a number. These defaults
		// are also how the checks below recognise an unfiltered search.
		int c_min = 0; 
		try {
			c_min = Integer.parseInt(mDelegate.cost_min.getText().toString()); 
		}catch(Exception e){}
		int c_max = 110;
		try {
			c_max = Integer.parseInt(mDelegate.cost_max.getText().toString()); 
		}catch(Exception e){}
		// With no rows, a full gallery load with every filter at its default means the pet table
		// is empty, so the download dialog opens. With any filter set, the empty text explains
		// that the search found nothing.
		if(cursor.getCount() == 0) {
			if(loader.getId() == LOAD_FULL_GALLERY) {
				if(mDelegate.isKeywordEmpty() && 
						mDelegate.color1 == 0 && mDelegate.color2 == 0 && 
						mDelegate.type1 == 0 && mDelegate.type2 == 0 && mDelegate.type3 == 0 && 
						mDelegate.star_min == 1 && mDelegate.star_max == 8 && 
						c_min == 0 && c_max == 110 ) {
					getActivity().showDialog(MainDrawer.DOWNLOAD_DIALOG);
				} else {
					mEmpty.setText(R.string.str_empty_petsearch);
				}
			} else if(loader.getId() == LOAD_SEARCH_HISTORY) {
				mEmpty.setText(R.string.str_empty_petsearch);
			}
		} else if(!checked_too_old!=false) {
			int pets_in_database = cursor.getCount();
			// The stored total defaults to the local count, so no toast appears when the
			// preference is missing. For example, a stored 3000 against 2800 local rows shows the
			// toast, while 2800 against 2800 does not.
			int mTotalPetsAvailable = mSharedPreferences.getInt("PREF_TOTAL_PETS_AVAILABLE", pets_in_database);
			Log.v(TAG, "pets_in_database: " + pets_in_database + " mTotalPetsAvailable:" + mTotalPetsAvailable);
			if(loader.getId() == LOAD_FULL_GALLERY && 
					mDelegate.isKeywordEmpty() && 
					mDelegate.color1 == 0 && mDelegate.color2 == 0 && 
					mDelegate.type1 == 0 && mDelegate.type2 == 0 && mDelegate.type3 == 0 && 
					mDelegate.star_min == 1 && mDelegate.star_max == 8 && 
					c_min == 0 && c_max == 110 ) {
				if(mTotalPetsAvailable > pets_in_database) { 
					Log.v(TAG, "case3");
					Toast.makeText(getContext(), pets_list_too_old_toast, Toast.LENGTH_LONG).show();
				}
				checked_too_old = true;
			}
		}
		
		// Rebuilds the options menu once the new mode's data arrives, so search visibility and
		// wiring follow the mode.
		if(mOptionsMenuMode != mMode) {
			getActivity().invalidateOptionsMenu();
			mOptionsMenuMode = mMode;
		}
	}
	boolean checked_too_old = false;
	
	@Override public void onLoaderReset(Loader<Cursor> loader) {
		mPetsAdapter.changeCursor(null);
	}
	
	/**
	 * Binds pet rows. The visible section (active skill, passive skill, mega images or stats)
	 * depends on skill_type, which is read once per cursor rather than for each row.
	 */
	private class PetsAdapter extends SimpleCursorAdapter {
		/**
		 * Read at construction, so segment_skill must already be set.
		 */
		int skill_type = segment_skill.getCheckedRadioButtonId() ;
		public PetsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			if(c!=null)
	            c.setNotificationUri(getContentResolver(), DataProvider.PETS_CONTENT_URI);
		}
		/**
		 * Re-reads the segment here, so a segment change applies only after onCheckedChanged
		 * restarts the loader and a new cursor arrives. The notification URI makes the cursor
		 * watch the pets content URI.
		 */
		@Override public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			skill_type = segment_skill.getCheckedRadioButtonId() ;
            if(cursor!=null)
                cursor.setNotificationUri(getContentResolver(), DataProvider.PETS_CONTENT_URI);
		}
        @Override public View getView (int index, View convertView, ViewGroup parent) {
            return super.getView(index, convertView, parent);
        }
        @Override public void bindView(View view, Context context, Cursor cursor) {
            // super fills the three mapped columns. The title and skill views are then overwritten
            // below with HTML-rendered text.
            super.bindView(view, context, cursor);
            PetsJson.Pet pet = PetsJson.Pet.getInstance(cursor);
            
            TextView pet_title = (TextView) view.findViewById(R.id.pet_title);
            pet_title.setText(Html.fromHtml(String.format("%s %s", pet.code, pet.name)));
            
            TextView pet_active_skill = (TextView) view.findViewById(R.id.pet_active_skill);
            // Skill HTML may contain images; the parser sizes them to the text height and redraws
            // this TextView when a download finishes. Null descriptions show "N/A".
            if(skill_type == R.id.seg_active) {
	            URLImageParser active_skill_parser = new URLImageParser(pet_active_skill, getContext());
	            pet_active_skill.setText(Html.fromHtml(pet.active_descr!=null? pet.active_descr: "N/A", active_skill_parser, null));
	            pet_active_skill.setVisibility(View.VISIBLE);
            } else {
            	pet_active_skill.setVisibility(View.GONE);
            }
            
            TextView pet_passive_skill = (TextView) view.findViewById(R.id.pet_passive_skill);
            if(skill_type == R.id.seg_passive) {
	            URLImageParser passive_skill_parser = new URLImageParser(pet_passive_skill, getContext());
	            pet_passive_skill.setText(Html.fromHtml(pet.passive_descr!=null? pet.passive_descr: "N/A", passive_skill_parser, null));
	            pet_passive_skill.setVisibility(View.VISIBLE);
            } else {
            	pet_passive_skill.setVisibility(View.GONE);
            }
            
            ImageView pet_thumbnail_cache = (ImageView) view.findViewById(R.id.pet_thumbnail_cache);
            // The thumbnail is loaded from the provider, using the pet URI with the pet code
            // appended.
            pet_thumbnail_cache.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, pet.getStrCode()));
            
            LinearLayout pet_megas = (LinearLayout) view.findViewById(R.id.pet_megas);
            TextView pet_megas_null = (TextView) view.findViewById(R.id.pet_megas_null);
            if(skill_type == R.id.seg_mega) {
            	String[] megas = pet.getMegaUrls();
            	if(megas != null) {
            		// Recycled rows still hold the previous pet's images, so the container is
            		// cleared first. Each image is a square 1.2 times the title text size, for
            		// example 20px text gives 24px images.
            		pet_megas.removeAllViews();
            		for(String url: megas) {
            			NetworkImageView iv = new NetworkImageView(getContext());
            			pet_megas.addView(iv, new LinearLayout.LayoutParams(
            					(int)(pet_title.getTextSize()*1.2),
            					(int)(pet_title.getTextSize()*1.2)));
						
						iv.setImageUrl(url, VolleySingleton
								.getInstance(getContext()).getImageLoader());
            		}
            		pet_megas.setVisibility(View.VISIBLE);
            		pet_megas_null.setVisibility(View.GONE);
            	} else {
            		pet_megas.setVisibility(View.GONE);
            		pet_megas_null.setVisibility(View.VISIBLE);
            	}
            } else {
        		pet_megas.setVisibility(View.GONE);
        		pet_megas_null.setVisibility(View.GONE);
            }
            
            LinearLayout pet_stat = (LinearLayout) view.findViewById(R.id.pet_stat);
            if(skill_type == R.id.seg_stat) {
            	((TextView)view.findViewById(R.id.hp)).setText(String.valueOf(pet.maxhp));
            	((TextView)view.findViewById(R.id.attack)).setText(String.valueOf(pet.maxatk));
            	((TextView)view.findViewById(R.id.recover)).setText(String.valueOf(pet.maxrec));
            	((TextView)view.findViewById(R.id.cost)).setText(String.valueOf(pet.cost));
            	((TextView)view.findViewById(R.id.star)).setText(String.valueOf(pet.rarity));
            	
            	pet_stat.setVisibility(View.VISIBLE);
            } else {
            	pet_stat.setVisibility(View.GONE);
            }

            // Type values of 0 or less mean no type, and the icon is hidden.
            if(pet.type1 > 0) {
            	((ImageView)view.findViewById(R.id.type1)).setImageResource(types[pet.type1]);
            	((ImageView)view.findViewById(R.id.type1)).setVisibility(View.VISIBLE);
            } else {
            	((ImageView)view.findViewById(R.id.type1)).setVisibility(View.GONE);
            }
            
            if(pet.type2 > 0) {
            	((ImageView)view.findViewById(R.id.type2)).setImageResource(types[pet.type2]);
            	((ImageView)view.findViewById(R.id.type2)).setVisibility(View.VISIBLE);
            } else {
            	((ImageView)view.findViewById(R.id.type2)).setVisibility(View.GONE);
            }
            
            if(pet.type3 > 0) {
            	((ImageView)view.findViewById(R.id.type3)).setImageResource(types[pet.type3]);
            	((ImageView)view.findViewById(R.id.type3)).setVisibility(View.VISIBLE);
            } else {
            	((ImageView)view.findViewById(R.id.type3)).setVisibility(View.GONE);
            }

            // The bound pet is stored on the row so onItemClick can read it without touching the
            // cursor.
            view.setTag(pet);
        }
    }
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.v(TAG, "tag:" + view.getTag());
		PetsJson.Pet p = (PetsJson.Pet) view.getTag();
		// In full gallery mode, opening a pet stamps LAST_ADHOC_ACCESS_TIME on its row, matched by
		// _id equal to the pet code. onActionItemClicked clears this same column.
		if(mMode == LOAD_FULL_GALLERY) {
            if (p==null) return;
            ContentValues cv = new ContentValues();
            cv.put("LAST_ADHOC_ACCESS_TIME", System.currentTimeMillis());
            		int updated = getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { p.getStrCode() });
            Log.v(TAG, "updated: " + updated);
		}
		// Builds the pet's page address by appending the pet code as a path segment.
		Uri dataUri = Uri.parse("http://pad.skyozora.com/pets/").buildUpon().appendPath(p.getStrCode()).build();
		
		Intent webViewIntent = new Intent(getContext(), PetsViewer.class);
		webViewIntent.setData(dataUri);
		// Sends the mode and every search filter to the viewer, so it gets the same search context
		// as this list.
		webViewIntent.putExtra("mMode", mMode);
		webViewIntent.putExtra("keyword", mDelegate.keyword);
		webViewIntent.putExtra("color1", mDelegate.color1);
		webViewIntent.putExtra("color2", mDelegate.color2);
		webViewIntent.putExtra("type1", mDelegate.type1);
		webViewIntent.putExtra("type2", mDelegate.type2);
		webViewIntent.putExtra("type3", mDelegate.type3);
		webViewIntent.putExtra("star_min", mDelegate.star_min);
		webViewIntent.putExtra("star_max", mDelegate.star_max);
		webViewIntent.putExtra("cost_min", mDelegate.getCostMin());
		webViewIntent.putExtra("cost_max", mDelegate.getCostMax());
		webViewIntent.putExtra("active_skill", mDelegate.active_skill);
		webViewIntent.putExtra("sort", mDelegate.sort);
		startActivity(webViewIntent);
	}

	//For searchview
	@Override public boolean onClose() {
		// Clearing the keyword keeps the other filters. Only a collapse resets them all.
		mDelegate.setKeyword("");
        // Clearing the keyword reloads the unfiltered gallery.
        getLoaderManager().restartLoader(LOAD_FULL_GALLERY, null, PetGalleryFragment.this);
		return true;
	}
	@Override public boolean onQueryTextChange(String newText) {
        // Once detached there is no loader to restart, so the text change is ignored. Any
        // exception from the restart is printed and swallowed.
        if(isDetached()) return false;
        mDelegate.setKeyword(newText);
		try {
	        getLoaderManager().restartLoader(LOAD_FULL_GALLERY, null, PetGalleryFragment.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	@Override public boolean onQueryTextSubmit(String query) {
			mDelegate.setKeyword(query);
	        getLoaderManager().restartLoader(LOAD_FULL_GALLERY, null, PetGalleryFragment.this);
		return true;
	}
	
	@Override	//MultiChoiceModeListener
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// The checked IDs are the adapter's item IDs, which a cursor adapter takes from the _id
		// column, so they match the _id filter below. Every selected pet gets a null access time,
		// and the list then reloads.
		long checkedItems[] = mListView.getCheckedItemIds();
		//clear the ad-hoc access time of every checked pet
		for(long _id:checkedItems) {
			ContentValues cv = new ContentValues();
            cv.putNull("LAST_ADHOC_ACCESS_TIME");
            getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv, String.format("%s = ?", "_id"), new String[] { String.valueOf(_id) });
		}

		getLoaderManager().restartLoader(mMode, null, PetGalleryFragment.this);
		return false;
	}


	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Creating the mode inflates the menu of actions for checked items; onActionItemClicked
		// handles them.
		mode.getMenuInflater().inflate(R.menu.menu_choice_items, menu);
		return true;
	}


	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}


	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returns false: the menu is not changed after creation.
		return false;
	}


	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
	    // The title shows how many rows are checked, for example "Selected (3)".
	    mode.setTitle("Selected (" + mListView.getCheckedItemCount() +")");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the delegate's views and all three loaders, whichever mode was last used.
		mDelegate.destoryView();
		getLoaderManager().destroyLoader(LOAD_FULL_GALLERY);
		getLoaderManager().destroyLoader(LOAD_SEARCH_HISTORY);
		getLoaderManager().destroyLoader(LOAD_UNKNOWN_PET);
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reloading makes changeCursor pick up the new segment, so every row is rebound with the
		// chosen section.
		getLoaderManager().restartLoader(mMode, null, PetGalleryFragment.this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	
    /**
     * Turns image tags in skill HTML into drawables of size sizeH by sizeH. Images come from the
     * shared bitmap cache, or from Volley when they are not cached.
     */
    public static class URLImageParser implements Html.ImageGetter {
        Context c;
        View container;
        int sizeH;

        /***
         * Sizes images to 1.2 times the text size of t and invalidates t
         * once a downloaded image arrives.
         * 
         * @param t
         * @param c
         */
        public URLImageParser(TextView t, Context c) {
            this.c = c;
            this.container = t;
            this.sizeH = (int)(t.getTextSize() * 1.2);
        }
        /**
         * With no TextView given, container stays null and nothing is invalidated when a download
         * finishes.
         */
        public URLImageParser(int sizeH, Context c) {
            this.c = c;
            this.sizeH = sizeH;
        }

        @Override
        public Drawable getDrawable(final String source) {
            // A placeholder is returned at once so Html.fromHtml can lay out text. Its inner
            // drawable is set now from the cache, or later by the network response.
            final URLDrawable urlDrawable = new URLDrawable();
            Bitmap bmp = ImageCacheManager.getInstance().getBitmap(source);

            // use the cached bitmap if there is one, otherwise download it
            if(bmp!=null) {
                // GIF images have pure opaque white turned transparent before display.
                if(source.endsWith(".gif"))
                    bmp=eraseBG(bmp, 0xFFFFFFFF);
        		BitmapDrawable drawable = new BitmapDrawable(c.getResources(), bmp);
                drawable.setBounds(0, 0, sizeH, sizeH);
                urlDrawable.setBounds(0, 0, sizeH, sizeH);
                urlDrawable.drawable = drawable;
            }
            else {
            	Log.v(TAG, "source: " + source );
            	String url = source; 
            	if (!url.startsWith("http://"))
            		url = "http://pad.skyozora.com/" + source;
				ImageRequest ir = new ImageRequest(
						url,
						new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								Log.v(TAG, "onResponse: " + response);
				                if(source.endsWith(".gif"))
				                    response=eraseBG(response, 0xFFFFFFFF);
								// The cache key is the original source, not the expanded URL, so
								// the next getDrawable call for the same tag finds it.
								ImageCacheManager.getInstance().putBitmap(source, response);
				        		BitmapDrawable drawable = new BitmapDrawable(c.getResources(), response);
				                drawable.setBounds(0, 0, sizeH, sizeH);
				                urlDrawable.setBounds(0, 0, sizeH, sizeH);
				                urlDrawable.drawable = drawable;
				                // Invalidating the TextView and its parent redraws the
				                // placeholder, which now holds the image.
				                if(container != null) {
					                container.invalidate();
					                ((ViewGroup) container.getParent()).invalidate();
				                }
							}
						},
						sizeH, sizeH, Bitmap.Config.ARGB_8888, null) {};
				ir.setShouldCache(true);
                VolleySingleton.getInstance(c).getRequestQueue().add(ir);
                // Bounds are set even before the image arrives, so the text reserves a square for
                // it.
                urlDrawable.setBounds(0, 0, sizeH, sizeH);
            }
            return urlDrawable;
        }
        /**
         * Returns a mutable ARGB_8888 copy in which each pixel exactly equal to color becomes 0
         * (fully transparent). For example, 0xFFFFFFFF becomes 0x00000000, while 0xFFFEFEFE stays.
         * The source bitmap is not changed.
         */
        final Bitmap eraseBG(Bitmap src, int color) {
            int width = src.getWidth();
            int height = src.getHeight();
            Bitmap b = src.copy(Bitmap.Config.ARGB_8888, true);
            b.setHasAlpha(true);

            int[] pixels = new int[width * height];
            src.getPixels(pixels, 0, width, 0, 0, width, height);

            for(int i = 0; i < (width * height); i ++)
                if	(pixels[i] == color)
                    pixels[i] = 0;

            b.setPixels(pixels, 0, width, 0, 0, width, height);
            return b;
        }
    }
    /**
     * Placeholder drawable that draws nothing until a real drawable is set; after that, every draw
     * is passed to it.
     */
    public static class URLDrawable extends BitmapDrawable {
    	protected Drawable drawable;
    	@Override
    	public void draw(Canvas canvas) {
    		if (drawable != null)
    			drawable.draw(canvas);
    	}
    }

}
