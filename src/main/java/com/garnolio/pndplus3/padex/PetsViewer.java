package com.garnolio.pndplus3.padex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.inject.Inject;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;

/**
 * Pages through the same pet list the caller showed, opening on the pet whose code ends the data
 * URI.
 */
public class PetsViewer extends RoboFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "PetsViewer";

	@Inject SharedPreferences mSharedPreferences;
	@InjectView(R.id.pager) private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	private int landing_code=-1;
	/**
	 * Only one loader runs here; the id just has to stay the same.
	 */
	private final static int LOAD_PET_LIST = 46575;
	LoaderManager mLoaderManager=null;
	boolean webLayout=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// card_layout defaults to true, which selects offline card pages. The web theme has to be
		// set before setContentView to take effect.
		webLayout = !mSharedPreferences.getBoolean("card_layout", true);
		if(webLayout){
			setTheme(R.style.SkyozoraTheme);
		}
		setContentView(R.layout.activity_pets_viewer);
		
		Uri uri = getIntent().getData();
		// The last path segment is the pet code; for example, .../pets/123 gives 123.
		landing_code=Integer.parseInt(uri.getLastPathSegment());
		mLoaderManager = getSupportLoaderManager();
		mLoaderManager.initLoader(LOAD_PET_LIST, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web, menu);
		menu.findItem(R.id.action_catsheet).setVisible(false);
		menu.findItem(R.id.action_remove_catsheet).setVisible(false);
		menu.findItem(R.id.action_add_to_inventory).setVisible(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		  case android.R.id.home:
		    onBackPressed();
		    break;
	      case R.id.action_open_browser:
	        Intent webIntent = new Intent(Intent.ACTION_VIEW);
	        // Opens the code of the page currently shown, not the one first landed on.
	        webIntent.setData(Uri.parse("http://pad.skyozora.com/pets/"+positionToCode.get(mPager.getCurrentItem())));
			startActivity(Intent.createChooser(webIntent, getString(R.string.choose_application)));
	        break;
	      default:
	    	  break;
		}
		return true;
	}

	/**
	 * A pager adapter that builds one pet page per cursor row.
	 */
	private class ScreenSlidePagerAdapter extends CursorFragmentPagerAdapter {
		public ScreenSlidePagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
			super(context, fm, cursor);
		}

		@Override
		public Fragment getItem(Context context, Cursor cursor) {
			PetsJson.Pet pet = PetsJson.Pet.getInstance(cursor);
			return webLayout?
					PetOnlineFragment.newInstance(pet)
				  : PetOfflineFragment.newInstance(pet);
		}
	}
	
	private SparseArray<String> titles = new SparseArray<String>();
	public void setTitleByCode(String title, int code){
		titles.put(code, title);
		// Titles are kept per code because neighbouring pages may report theirs before they become
		// current. Only the visible page's title is applied now.
		if(positionToCode.get(mPager.getCurrentItem()) == code) setTitle(title);
	}

	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The caller's mode picks the list. With no extra, every pet is listed ordered by _id.
		// Mode 1 gives the search history, mode 2 the delegate's unknown-pet loader, and mode 3
		// PetsSearchToolbox's pick history. Mode 0 rebuilds the search from the passed filters,
		// and any other value yields no loader.
		if(!getIntent().hasExtra("mMode")){
			return new CursorLoader( this, DataProvider.PETS_CONTENT_URI, null, null, null, "_id");
		}else if(getIntent().getIntExtra("mMode", 0) ==1){
			AdvancePetSearchDelegate mDelegate = new AdvancePetSearchDelegate();
			return mDelegate.getPetSearchHistoryCursorLoader(this);
		}else if(getIntent().getIntExtra("mMode", 0) ==2){
			AdvancePetSearchDelegate mDelegate = new AdvancePetSearchDelegate();
			return mDelegate.getUnknownPetCursorLoader(this);
		}else if(getIntent().getIntExtra("mMode", 0) ==3){
			AdvancePetSearchDelegate mDelegate = new AdvancePetSearchDelegate();
			return mDelegate.getPetPickHistoryCursorLoader(this);
		}else if(getIntent().getIntExtra("mMode", 0) ==0){
			AdvancePetSearchDelegate mDelegate = new AdvancePetSearchDelegate();
			// Each filter keeps the delegate's own default when its extra is absent. The keyword
			// has no default and becomes null.
			mDelegate.keyword 		= getIntent().getStringExtra("keyword");
			mDelegate.color1 		= getIntent().getIntExtra("color1", mDelegate.color1);
			mDelegate.color2 		= getIntent().getIntExtra("color2", mDelegate.color2);
			mDelegate.type1 		= getIntent().getIntExtra("type1", mDelegate.type1);
			mDelegate.type2 		= getIntent().getIntExtra("type2", mDelegate.type2);
			mDelegate.type3 		= getIntent().getIntExtra("type3", mDelegate.type3);
			mDelegate.star_min 		= getIntent().getIntExtra("star_min", mDelegate.star_min);
			mDelegate.star_max 		= getIntent().getIntExtra("star_max", mDelegate.star_max);
			mDelegate.active_skill 	= getIntent().getIntExtra("active_skill", mDelegate.active_skill);
			mDelegate.sort 			= getIntent().getIntExtra("sort", mDelegate.sort);
			return mDelegate.getPetSearchCursorLoader(
					this,
					getIntent().getStringExtra("cost_min"),
					getIntent().getStringExtra("cost_max")
					);
		}else{
			return null;
		}
	}
	
	int landing_pos=-1;
	SparseIntArray positionToCode = new SparseIntArray();

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int position=0;
		// Records each row's code by position before the cursor goes to the adapter. Titles and
		// the browser action look codes up through positionToCode. A cursor delivered again (after
		// a rotation) was already read to its end, so it is moved back before its first row.
		data.moveToPosition(-1);
		while(data.moveToNext()) {
			int code = data.getInt(data.getColumnIndex("_id"));
			if(code == landing_code) landing_pos = position;
			positionToCode.put(position++, code);
		}
		// If the landing pet is not in the loaded list, the same URI opens in WebContentActivity
		// and this viewer closes.
		if(landing_pos != -1){
			mPagerAdapter = new ScreenSlidePagerAdapter(this, getSupportFragmentManager(), data);
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(landing_pos, false);
		}else{
			Intent webViewIntent = new Intent(this, WebContentActivity.class);
			webViewIntent.setData(getIntent().getData());
			startActivity(webViewIntent);
			finish();
		}
	}

	@Override public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.85f;
	    private static final float MIN_ALPHA = 0.5f;

	    @Override
	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	        int pageHeight = view.getHeight();

	        if (position < -1) { // [ -Infinity,-1 )
	            // This page is way off-screen to the left.
	            view.setAlpha(0);

	        } else if (position <= 1) { // [-1,1]
	            // Modify the default slide transition to shrink the page as well
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
	            // Example: at position 0.1 the scale is 0.9 and the alpha is 0.5 + 0.05/0.15 × 0.5
	            // ≈ 0.67. From |position| 0.15 outward, the scale stays at 0.85 and the alpha at
	            // 0.5.
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
	            // The shift offsets the shrink so a side page stays close to the centre instead of
	            // leaving a gap.
	            if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }

	            // Scale the page down (between MIN_SCALE and 1)
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	            // Fade the page relative to its size.
	            view.setAlpha(MIN_ALPHA +
	                    (scaleFactor - MIN_SCALE) /
	                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}
}
