/*
 * Handles stage info pages and ties them to a saved team. On construction it looks up a default
 * team stored for the page URL and reports it to the view callback. setTeam later swaps the team,
 * notifies the callback and reruns the page script that refreshes comment rows. During refactoring
 * it records the last stage image as the boss thumbnail and writes it to catsheet rows sourced
 * from this URL. Its JavaScript handler serves per-row strategy comments for the current team.
 */
package com.garnolio.pndplus3.miniskyozora.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.garnolio.pndplus3.clawer.DataProvider;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class StageInfoPageRefactor extends PageRefactor{
	String bossThumbnail = null;
	int index = 0;
	
	public StageInfoPageRefactor(String url, Context context, MiniSkyozoraView webview) {
		super(url, context, webview);
		// as construction, determine if a default team for the URL exists
		Cursor c = mContext.getContentResolver().query(
				DataProvider.TEAMS_CONTENT_URI, 
				null, 
				String.format("%s = ? and %s not null", "DUNGEON_URL", "AS_DEFAULT"),//where clause 
				new String[]{url}, 
				"AS_DEFAULT DESC");
		
		// Rows are sorted by AS_DEFAULT descending, so the first row has the highest value. Its
		// _id is appended to the teams URI: id 7 gives a URI ending in /7.
		if(c.getCount() > 0){
			c.moveToFirst();
			teamUri = DataProvider.TEAMS_CONTENT_URI
					.buildUpon()
					.appendEncodedPath(c.getString(c.getColumnIndex("_id")))
					.build();
		}
		else
			teamUri = null;
		c.close();

		
		// do a callback
		if(this.webView != null && this.webView.mMiniSkyozoraViewCallback != null){
			this.webView.mMiniSkyozoraViewCallback.doDefaultTeamAvailable(teamUri);
		}

	}

	@Override
	public String getPageEnum(){
		return "info";
	}
	
	/**
	 * Declared after the constructor, but its initializer runs right after super and before the
	 * constructor body, so the value set there is kept.
	 */
	Uri teamUri = null;

	@Override
	public void setTeam(Uri teamUri) {
		super.setTeam(teamUri);
		this.teamUri = teamUri;
		if(this.webView != null){
			if(this.webView.mMiniSkyozoraViewCallback != null){
				this.webView.mMiniSkyozoraViewCallback.onTeamChanged(this.teamUri);
			}
			
			// update all comments element
			this.webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript: updateAllCommentRows();");
				}
			});
		}
	}

	@Override
	protected void onIndividualRefactoring(Element div){
		// the last stage image is taken as the boss thumbnail
		Elements imgs = div.select("table.stage img[width=70]");
		// Takes the last 70-wide image in the stage tables. With none, the index is -1 and get
		// throws out of the refactoring.
		this.bossThumbnail = imgs.get(imgs.size() - 1)
				.attr("src").trim();
		
		ContentValues cv = new ContentValues();
		cv.put("THUMBNAIL", bossThumbnail);
		
		// Updates every catsheet row whose SOURCE equals this page URL.
		mContext.getContentResolver().update(
				DataProvider.CATSHEETS_CONTENT_URI, 
				cv, 
				String.format("%s = ?", "SOURCE"), 
				new String[]{url});
	}
	
	@Override
	public String getThumbnailUrl() {
		return this.bossThumbnail;
	}

	@Override
	public boolean getCatsheetSupported() {
		return true;
	}

	@Override
	public Object getJavascriptHandler(MiniSkyozoraView webview) {
		return new Object() {
			
			@JavascriptInterface
			public boolean inputComment(int inputIndex, String currentText) {
				// Passes the callback both the stored comment for the row and the text currently
				// in the page input; always returns true.
				if(webview.mMiniSkyozoraViewCallback != null)
					webview.mMiniSkyozoraViewCallback.onUpdateComment(inputIndex, getComment(inputIndex), currentText);
				return true;
			}
			
			@JavascriptInterface
			public String getComment(int commentRowId) {
				String comment = "";
				
				// Any failure, including a null teamUri when no team is set, falls back to an
				// empty comment.
				try{
					Cursor c = mContext
							.getContentResolver()
							.query(DataProvider.STRATEGIES_CONTENT_URI,
									null,// projection
									String.format("%s=? and %s=?", "TEAM_ID",
											"ROW_ID"), // where clause
									new String[] { teamUri.getLastPathSegment(), String.valueOf(commentRowId) }, // where arguments
									null);
					// Only a single matching row is read; zero or several rows leave the comment
					// empty.
					if(c.getCount() == 1){
						c.moveToFirst();
						comment = c.getString(c.getColumnIndex("CONTENT"));
					}
					
					c.close();
				}
				catch(Exception e){
					comment = "";
				}
				return comment;
			}
			
			@JavascriptInterface
			public boolean isVisible(int rowId) {
				// Every row id is visible once a team is set and hidden otherwise.
				return (teamUri != null)? true: false;
			}
		};
	}

}
