/*
 * Shows a grid of pets from the pets content provider in one of three modes chosen by a segmented
 * control: filtered search, search history and pick history. Each mode's number is both its loader
 * id and the mode value passed on to PetsViewer. Keyword edits, filter changes and mode switches
 * all restart the loader for the current mode. A finished load replaces the grid only when its
 * loader still matches the checked segment. Tapping a pet opens PetsViewer on it along with the
 * active filters, and in the history modes a long-press clears that pet's timestamp. The protected
 * methods let a subclass change the layout, the portrait height and what a selection does.
 */
package com.garnolio.pndplus3.padex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.inject.Inject;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

import java.util.List;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

/**
 * The activity handles its own text, click, long-click, loader and segment callbacks, so every
 * listener shares the same mode and filter state.
 */
public class PetsSearchToolbox extends RoboFragmentActivity implements TextWatcher, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener{
	private static final String TAG = "PetsSearch";
	/**
	 * These values are loader ids and also the mMode extra that PetsViewer's onCreateLoader reads,
	 * so a value's meaning must stay the same in both classes.
	 */
	private static final int LOAD_FULL_GALLERY = 0;
	private static final int LOAD_SEARCH_HISTORY = 1;

	// PetsViewer reads mode 2 as its unknown-pets list, so the pick history is mode 3.
	private static final int LOAD_PICK_HISTORY = 3;

	@InjectView(R.id.search_grid) GridView search_grid;
	
	PetAdapter petAdapter = null;
	int tmpHeight = -1;
	
	@Inject SharedPreferences mSharedPreferences;
	@InjectResource(R.string.pets_search_default_subtitle) String pets_search_default_subtitle;
	@InjectResource(R.string.pets_search_remove_history) String pets_search_remove_history;
	@InjectResource(R.array.pets_sort_formatter) String[] pets_sort_formatter;
	/**
	 * When true, touching the grid hides the ad banner. The banner is shown again after every
	 * finished load.
	 */
	@InjectResource(R.bool.hide_banner_on_touch) boolean hide_banner_on_touch;
	
	@InjectView(R.id.ad) AdView adview;
	@InjectView(R.id.queryKeyword) EditText queryKeyword;
	@InjectView(R.id.filters_scroll) ViewGroup filters_scroll;
	@InjectView(R.id.segment_config) SegmentedRadioGroup segment_config;
	@InjectView(R.id.rootHolder) ViewGroup rootHolder;
	
	/**
	 * Holds the loader id of the current mode. It is set before each restart so that callbacks
	 * reuse the right loader.
	 */
	private int mMode =LOAD_FULL_GALLERY;
	
	/**
	 * Holds the keyword, colour, type, star, cost, skill and sort filters. The callback reloads
	 * whatever mode is current, not always the search.
	 */
	public AdvancePetSearchDelegate mDelegate = new AdvancePetSearchDelegate(){
		@Override
		public void onQueryPet() {
			getSupportLoaderManager().restartLoader(mMode, null, PetsSearchToolbox.this);
		}
		
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		queryKeyword.addTextChangedListener(this);
		segment_config.setOnCheckedChangeListener(this);

		// The filter panel is wired up before the launch URI is parsed, so the setters in the loop
		// act on a delegate whose views already exist.
		mDelegate.initializeView(findViewById(R.id.filters_scroll), this, true);
		// A launch URI is optional. Without one, the delegate keeps its default filters and sort.
		if(getIntent().getData() !=null){
			Uri uri = getIntent().getData();
			List<String> segs=uri.getPathSegments();
			// Path segments from index 2 are read as name/value pairs. For example,
			// .../x/y/Cost/20/Rare/5 sets cost 20 and then rarity 5. Each known name also sets the
			// sort, so the last recognised pair decides it. An unknown name is skipped together
			// with its value, and a last name with no value is ignored.
			for(int i=2; i+1<segs.size(); i+=2){
				if(segs.get(i).equals("Cost")){ 
					mDelegate.setCost(segs.get(i+1)); 
					mDelegate.setSortBy(AdvancePetSearchDelegate.SortBy.COST);
				}else if(segs.get(i).equals("Rare")){ 
					mDelegate.setRarity(segs.get(i+1));
					mDelegate.setSortBy(AdvancePetSearchDelegate.SortBy.RARITY);
				}else if(segs.get(i).equals("MainType")){ 
					mDelegate.setType(segs.get(i+1), this);
					mDelegate.setSortBy(AdvancePetSearchDelegate.SortBy.CODE);
				}
			}
		}
		
		// Landscape uses the full height. Portrait asks getRootHolderHeightInPortrait, which by
		// default returns half the display height.
		rootHolder.getLayoutParams().height =
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE? 
				ViewGroup.LayoutParams.MATCH_PARENT : getRootHolderHeightInPortrait(getWindowManager().getDefaultDisplay());

		PuzzleAlarmDBApp.getInstance().loadAdForMoney(this);
	}
	
	protected int getRootHolderHeightInPortrait(Display display){
		// The cast truncates, so a 1281 px display gives 640 rather than 640.5.
		return (int)(display.getHeight() * 0.5);
	}
	
	protected int getLayoutId(){
		return R.layout.toolbox_pets_search;
	}

	/**
	 * The adapter is created here, before the first loader is started, because onLoadFinished
	 * calls petAdapter.changeCursor. It starts with no cursor, so the grid is empty until then.
	 */
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Initial adapter
		petAdapter = new PetAdapter(this, null);
		search_grid.setAdapter(petAdapter);
		search_grid.setOnItemClickListener(this);
		search_grid.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(hide_banner_on_touch){ adview.setVisibility(View.GONE); }
				// Returning false leaves the touch to the grid, so scrolling and item clicks still
				// work.
				return false;
			}});
		search_grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				Log.v(TAG, "display search_grid: "  + (float)(right - left) / getResources().getDisplayMetrics().density );
				// One column per 60dp, rounded down to an even count unless divisible by 5
				int numOfColumn = (int)((right - left) / getResources().getDisplayMetrics().density / 60f);
				// For example, 450dp gives 7 columns, and 7 is neither even nor a multiple of 5,
				// so 6 are used. 300dp gives 5, which is kept.
				if(numOfColumn%5 == 0 || numOfColumn%2 == 0){
					search_grid.setNumColumns(numOfColumn);
				}else{
					search_grid.setNumColumns(numOfColumn/2*2);
				}
			}});
		
		// restartLoader rather than initLoader, so each creation builds a loader from the current
		// delegate filters.
		getSupportLoaderManager().restartLoader(mMode, null, this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both history modes clear the delegate's filters, hide the keyword box (INVISIBLE keeps
		// its space) and the filter panel, and enable long-press removal. Search mode shows them
		// again and turns long-press off.
		switch(checkedId){
			case R.id.seg_history:
				mDelegate.reset();
				queryKeyword.setVisibility(View.INVISIBLE);
				filters_scroll.setVisibility(View.GONE);
				mMode = LOAD_SEARCH_HISTORY;
				getSupportLoaderManager().restartLoader(mMode, null, this);
				search_grid.setOnItemLongClickListener(this);
				break;
			case R.id.seg_search:
				queryKeyword.setVisibility(View.VISIBLE);
				filters_scroll.setVisibility(View.VISIBLE);
				mMode = LOAD_FULL_GALLERY;
				getSupportLoaderManager().restartLoader(mMode, null, this);
				search_grid.setOnItemLongClickListener(null);
				break;
			case R.id.seg_pick:
				mDelegate.reset();
				queryKeyword.setVisibility(View.INVISIBLE);
				filters_scroll.setVisibility(View.GONE);
				mMode = LOAD_PICK_HISTORY;
				getSupportLoaderManager().restartLoader(mMode, null, this);
				search_grid.setOnItemLongClickListener(this);
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit reloads. The keyword box is visible only in search mode, so in practice this
		// refreshes the full gallery.
		mDelegate.setKeyword(s.toString());
		getSupportLoaderManager().restartLoader(mMode, null, this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The long-click listener is attached only in the history and pick modes. The checked
		// segment decides which timestamp column is cleared and which loader is refreshed.
		String time_field;
		if(segment_config.getCheckedRadioButtonId() == R.id.seg_history) time_field = "LAST_ADHOC_ACCESS_TIME";
		else time_field = "LAST_ADHOC_PICK_TIME";
		int loaderId;
		if(segment_config.getCheckedRadioButtonId() == R.id.seg_history) loaderId = LOAD_SEARCH_HISTORY;
		else loaderId = LOAD_PICK_HISTORY;
		// The Pet was stored as the view tag in PetAdapter.bindView.
		PetsJson.Pet p = (PetsJson.Pet)v.getTag();
		ContentValues cv = new ContentValues();
		// Sets the chosen time column to NULL on the row whose _id equals the pet's code.
		cv.putNull(time_field);
		int updateOrInsertCount = this.getContentResolver().update(
				DataProvider.PETS_CONTENT_URI,
				cv, 
				String.format("%s = ?", "_id"),
				new String[]{p.getStrCode()});
		// The list is reloaded and the toast shown only when the update changed at least one row.
		if(updateOrInsertCount >0)  {
			getSupportLoaderManager().restartLoader(loaderId, null, this);
			Toast.makeText(this, String.format(pets_search_remove_history, p.code+" "+p.name), Toast.LENGTH_SHORT).show();
		}

		// Returning true consumes the long-press, so no item click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.v(TAG, "tag:"+v.getTag());
		PetsJson.Pet p = (PetsJson.Pet)v.getTag();
		onPetSelected(p);
	}
	
	/**
	 * Only a pick from the full gallery is stamped with the current time in
	 * LAST_ADHOC_ACCESS_TIME, the same column a long-press in search history clears. The pet's
	 * code is then appended to the base URI; for a code of 123 the path ends in /pets/123.
	 * PetsViewer parses that last segment as its landing code, and it uses mMode and the filter
	 * extras to rebuild the same list.
	 */
	protected void onPetSelected(PetsJson.Pet p){
		if(mMode == LOAD_FULL_GALLERY){
			ContentValues cv = new ContentValues();
			cv.put("LAST_ADHOC_ACCESS_TIME", System.currentTimeMillis());
			int updateOrInsertCount = this.getContentResolver().update(
					DataProvider.PETS_CONTENT_URI,
					cv, 
					String.format("%s = ?", "_id"),
					new String[]{p.getStrCode()});
			Log.v(TAG, "updated: "+updateOrInsertCount);
		}

		Uri dataUri = Uri.parse("http://pad.skyozora.com/pets/").buildUpon().appendPath(p.getStrCode()).build();
		Intent webViewIntent = new Intent(this, PetsViewer.class);
		webViewIntent.setData(dataUri);
		webViewIntent.putExtra("mMode", mMode);
		webViewIntent.putExtra("keyword", mDelegate.keyword);
		webViewIntent.putExtra("color1", mDelegate.color1);
		webViewIntent.putExtra("color2", mDelegate.color2);
		webViewIntent.putExtra("type1", mDelegate.type1);
		webViewIntent.putExtra("type2", mDelegate.type2);
		webViewIntent.putExtra("type3", mDelegate.type3);
		webViewIntent.putExtra("star_min", mDelegate.star_min);
		webViewIntent.putExtra("star_max", mDelegate.star_max);
		// The cost bounds come from getters rather than fields. PetsViewer reads them back as
		// strings.
		webViewIntent.putExtra("cost_min", mDelegate.getCostMin());
		webViewIntent.putExtra("cost_max", mDelegate.getCostMax());
		webViewIntent.putExtra("active_skill", mDelegate.active_skill);
		webViewIntent.putExtra("sort", mDelegate.sort);
		startActivity(webViewIntent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
		Log.v(TAG, "loaderID: "+loaderID);
		switch(loaderID){
			case LOAD_FULL_GALLERY:
				return mDelegate.getPetSearchCursorLoader(this);
			case LOAD_SEARCH_HISTORY:
				return mDelegate.getPetSearchHistoryCursorLoader(this);
			case LOAD_PICK_HISTORY:
				return mDelegate.getPetPickHistoryCursorLoader(this);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.v(TAG, "onLoadFinished: "+loader.getId());
		switch(loader.getId()){
			case LOAD_FULL_GALLERY:
				// Defaults to 110 when the cost-max field is empty or not an integer, so the check
				// below also accepts an untouched field.
				int c_max=110;
				try { c_max = Integer.parseInt(mDelegate.cost_max.getText().toString());} catch(Exception e){}
				// An empty result while every filter is at its default (no keyword, colours and
				// types 0, stars 1 to 8, cost max 110) is taken to mean there are no pets at all.
				// The activity then returns to MainDrawer with that reason and finishes.
				if( cursor.getCount() == 0 
						&& mDelegate.isKeywordEmpty()
						&& mDelegate.color1 == 0
						&& mDelegate.color2 == 0
						&& mDelegate.type1 == 0
						&& mDelegate.type2 == 0
						&& mDelegate.type3 == 0
						&& mDelegate.star_min == 1
						&& mDelegate.star_max == 8
						&& c_max == 110){
					Log.v(TAG, "case1");
					Toast.makeText(this, R.string.pets_search_warning_empty_list, Toast.LENGTH_SHORT).show();
					Intent mainIntent = new Intent(this,MainDrawer.class);
					mainIntent.putExtra("EXTRA_REASON", R.string.pets_search_warning_empty_list);
					// SINGLE_TOP reuses a MainDrawer that is already on top instead of stacking a
					// new one.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(mainIntent); 
					finish();
				}
				break;
			case LOAD_SEARCH_HISTORY:
				break;
			case LOAD_PICK_HISTORY:
				break;

		}
		
		// A load started before a mode switch can finish afterwards. Matching the loader id to the
		// checked segment keeps its stale cursor out of the grid.
		if((segment_config.getCheckedRadioButtonId() == R.id.seg_search && loader.getId() == LOAD_FULL_GALLERY)
		|| (segment_config.getCheckedRadioButtonId() == R.id.seg_history && loader.getId() == LOAD_SEARCH_HISTORY)
		|| (segment_config.getCheckedRadioButtonId() == R.id.seg_pick && loader.getId() == LOAD_PICK_HISTORY))
		{
			petAdapter.changeCursor(cursor);
		}	
		// Undoes any hide made by the touch listener.
		adview.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	


	/**
	 * Binds one grid cell per cursor row. The icon comes from the provider URI with the pet's code
	 * appended, and the pet itself is kept as the view tag for the click handlers.
	 */
	public class PetAdapter extends SimpleCursorAdapter {
		public PetAdapter(Context context, Cursor c) {
			super(context, R.layout.grid_item_pet_search_toolbox, c, 
					new String[]{ "_id" }, 
					new int[]{R.id.text});
		}

		@Override public void bindView(View v, Context context, Cursor c) {
			// The superclass writes the _id column into R.id.text. The subtitle set below then
			// replaces that text.
			super.bindView(v, context, c);
			PetsJson.Pet pet = PetsJson.Pet.getInstance(c);
			ImageView icon = (ImageView)v.findViewById(R.id.icon);
			icon.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, pet.getStrCode()));
			v.setTag(pet);
			TextView text = (TextView)v.findViewById(R.id.text);
			
			String subtitle= pets_search_default_subtitle;
			// The sort index picks both the value shown and its format string. Sorts 5 and 6 show
			// "-" when the cost or rarity is -1. Sorts 1 to 4 keep the default subtitle when the
			// max stat is 0. Sort 0 shows the code, and any other sort keeps the default. For
			// example, sort 5 with cost 20 formats 20 with pets_sort_formatter[5].
			switch(mDelegate.sort){
				case 5:
					subtitle= (pet.cost!=-1)?
						String.format(pets_sort_formatter[mDelegate.sort], pet.cost):"-";
					break;
				case 6:
					subtitle= (pet.rarity!=-1)?
						String.format(pets_sort_formatter[mDelegate.sort], pet.rarity):"-";
					break;
				case 1:
					subtitle= (pet.maxexp!=0)?
						String.format(pets_sort_formatter[mDelegate.sort], pet.maxexp):subtitle;
					break;
				case 2:
					subtitle= (pet.maxhp!=0)?
						String.format(pets_sort_formatter[mDelegate.sort], pet.maxhp):subtitle;
					break;
				case 3:
					subtitle= (pet.maxatk!=0)?
						String.format(pets_sort_formatter[mDelegate.sort], pet.maxatk):subtitle;
					break;
				case 4:
					subtitle= (pet.maxrec!=0)?
						String.format(pets_sort_formatter[mDelegate.sort], pet.maxrec):subtitle;
					break;
				case 0:
					subtitle= (pet.getStrCode()!=null && !pet.getStrCode().equals(""))?
						String.format(pets_sort_formatter[mDelegate.sort], pet.code):subtitle;
					break;
			}
			text.setText(subtitle);

			// Called for every row as it is bound, after its icon, tag and text are set.
			doShowPet(pet);
		}
	}
	
	
	/**
	 * Does nothing here. A subclass can override it to react to each bound pet.
	 */
	protected void doShowPet(PetsJson.Pet pet){
	}

}
