/*
 * Handles stage list pages. The body is the left-aligned div inside the 1100-wide table. Each link
 * whose href contains stage is marked with team=yes when the teams provider holds any row for that
 * stage URL. Its JavaScript handler exposes the my_own_pets preference string to the page.
 */
package com.garnolio.pndplus3.miniskyozora.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.inject.Inject;
import com.garnolio.pndplus3.clawer.DataProvider;

import java.net.URLDecoder;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StageListPageRefactor extends PageRefactor {
	
	/**
	 * Filled by the RoboGuice injection in the base constructor.
	 */
	@Inject
	SharedPreferences mSharedPreferences;
	
	public StageListPageRefactor(String url, Context context, MiniSkyozoraView webview) {
		super(url, context, webview);
	}

	@Override
	protected Element onFindBody(Document doc) {
		return doc.select("table[width=1100] div[align=left]").get(0);
	}
	
	@Override
	public String getPageEnum(){
		return "list";
	}
	
	@Override
	public Object getJavascriptHandler(MiniSkyozoraView webview) {
		return new Object(){
			@JavascriptInterface
			public String getMyOwnPets() {
				// Returns an empty string when the preference is unset.
				return mSharedPreferences.getString("my_own_pets", "");
			}
		};
	}

	@Override
	protected void onIndividualRefactoring(Element div) {
		Log.v("PageRefactor", "onIndividualRefactoring: ");

		Elements anchors = div.select("a");
		for (Element anchor: anchors) {
			if (anchor.attr("href").contains("stage")) {
				try{
					// The href is URL-decoded and set as the path on the site root, so it can be
					// compared with DUNGEON_URL. Decoding or query errors are caught and leave the
					// link unmarked.
					Uri uri = Uri.parse("http://pad.skyozora.com/").buildUpon()
							.path(URLDecoder.decode(anchor.attr("href"), "UTF-8"))
							.build();
					Log.v("PageRefactor", "anchor: " + uri);
					// flag stages that have a team stored
					Cursor c = mContext.getContentResolver().query(
							DataProvider.TEAMS_CONTENT_URI, 
							null, 
							String.format("%s = ?", "DUNGEON_URL"),//where clause 
							new String[]{uri.toString()}, 
							null);
					Log.v("PageRefactor", "c.getCount(): " + c.getCount());
					if(c.getCount() > 0){
						anchor.attr("team", "yes");
					}
					c.close();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

}
