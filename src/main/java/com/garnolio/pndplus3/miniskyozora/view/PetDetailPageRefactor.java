/*
 * Reshapes a monster detail page from pad.skyozora.com within the base refactoring pass. Each
 * top-level table of the body is matched against keywords to pick a CSS class and is then edited
 * according to that class; a table with no match is dropped, along with the next br. For the basic
 * table it reads the monster's stored nickname from the pets provider and inserts a tags section.
 * Capture dungeons are gathered into cv, which is written to the pets row whose _id is the URL's
 * last path segment. Observers of pets and missions are then notified.
 */
package com.garnolio.pndplus3.miniskyozora.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

import roboguice.inject.InjectResource;

public class PetDetailPageRefactor extends PageRefactor{
	
	@InjectResource(R.string.html_tags) String html_tags;
	@InjectResource(R.string.html_button_pet_to_class_exp) String html_button_pet_to_class_exp;
	
	@InjectResource(R.string.key_hp) String key_hp;
	@InjectResource(R.string.key_atk) String key_atk;
	@InjectResource(R.string.key_recover) String key_recover;
	@InjectResource(R.string.key_ging) String key_ging;
	@InjectResource(R.string.key_lv) String key_lv;
	
	@InjectResource(R.string.str_no_nickname) String str_no_nickname;
	@InjectResource(R.string.pet_detail_regex1) String pet_detail_regex1;
	
	/**
	 * Parallel to the class array below: the keyword at index k selects the class at the same
	 * index k, so both arrays must have the same length.
	 */
	@InjectResource(R.array.skyozora_pet_detail_table_keyword) String[] skyozora_pet_detail_table_keyword;
	@InjectResource(R.array.skyozora_pet_detail_table_class) String[] skyozora_pet_detail_table_class;
	@InjectResource(R.array.skyozora_formula_keywords) String[] skyozora_formula_keywords;
	@InjectResource(R.array.skyozora_formula_shown_in_mission) String[] skyozora_formula_shown_in_mission;
			
	@InjectResource(R.string.skyozora_growth_mission) String skyozora_growth_mission;
	@InjectResource(R.string.skyozora_evolve_benefit) String skyozora_evolve_benefit;
	@InjectResource(R.string.skyozora_color1_anchor) String skyozora_color1_anchor;
	@InjectResource(R.string.skyozora_color2_anchor) String skyozora_color2_anchor;
	@InjectResource(R.array.skyozora_color) String[] skyozora_color;
	@InjectResource(R.array.skyozora_name_limiter) String[] skyozora_name_limiter;
	@InjectResource(R.string.dungeon_name) String dungeon_name;
	@InjectResource(R.array.skyzora_maintype_compact_search) String[] skyzora_maintype_compact_search;
		
	public int iClass = 0;
	public int iCost = 0;
	public int iExp = 0;
	
	/**
	 * Collects columns for the pets row update at the end of onIndividualRefactoring; only the
	 * capture table puts a value, SOURCE.
	 */
	ContentValues cv = new ContentValues();
	public String dummyText = null;
	
	public PetDetailPageRefactor(String url, Context context, MiniSkyozoraView webView) {
		super(url, context, webView);
	}
	
	@Override
	public String getPageEnum(){
		return "pets";
	}
	
	@Override
	protected void onIndividualRefactoring(Element div) {
		// Set when a table is removed, so that the next br child is removed too; it is cleared
		// after that one br.
		boolean toRemoveBr = false;
		for(Element child:div.children()){
			// find table
			if(child.tag().equals(Tag.valueOf("TABLE"))){
				// set class as "info"
				child.addClass("info");
				// match the table text against the keywords to find its class
				String textContent = "[" + child.text() + "]";
				
				// The last matching keyword wins: if keywords 0 and 3 both occur, the class at
				// index 3 is used. A matched keyword is overwritten with ### in this instance's
				// array, so it will not match a later table on the same page.
				String strClass = null;
				for(int k = 0; k < skyozora_pet_detail_table_keyword.length;++k){
					if(textContent.contains(skyozora_pet_detail_table_keyword[k])){
						strClass = skyozora_pet_detail_table_class[k];
						skyozora_pet_detail_table_keyword[k] = "###";
					}
				}
				// extract current monster's code
				// http://pad.skyozora.com/pets/440/
				String code = Uri.parse(url).getLastPathSegment();
				Log.v("PageRefactor", "strClass: " + strClass);
				
				// A table whose class is null or empty is removed; continue skips all class
				// handling for it.
				if(strClass == null || strClass.equals("")){
					child.remove();
					// setup the flag to remove later br
					toRemoveBr = true;
					continue;
				}
				
				child.addClass(strClass);
				
				// process each selected tag/class
				if(strClass.equals("basic")){
					// convert tips to ones that generate toast
					doConvertTipsToToast(child);

					// find the name of this monster
					String monsterName = child.select("h2").get(0).text();
					Log.v(TAG, "monsterName: "+ monsterName);
					
					// retrieve current nickname
					String tags = null;
					
					// see if iNo exists in pet database
					// use original code for query
					Cursor c = mContext.getContentResolver().query(
							DataProvider.PETS_CONTENT_URI,
							null,
							String.format("%s = ?", "_id"),//where clause
							new String[]{code},
							null
							);
					// Only an exact single match is used. With zero or several rows, tags stays
					// null and code stays the URL segment, so the no-nickname string is inserted
					// instead.
					if(c.getCount() == 1){
						c.moveToFirst();
						for(int i = 0; i < c.getColumnCount(); ++i)
							Log.d(TAG, "c: " + i + c.getColumnName(i) + c.getString(i));
						tags = c.getString(c.getColumnIndex("TAGS"));
						code = c.getString(c.getColumnIndex("_id"));
					}
					c.close();
					
					// check if the lookup is good
					if(tags == null || tags.trim().equals(""))
						tags = str_no_nickname;
					
					// insert tags section
					child.select("td > table").get(0)
						.after(String.format(html_tags, 
							tags,
							code + "-" + monsterName));

					Elements tds = child.select("td");
					Pattern pattern1 = Pattern.compile("^\\D+\\s*(\\d+)\\D+(\\d+)$");
					Pattern pattern2 = Pattern.compile("^\\D+\\s*(-)\\D+(\\d+)$");
					Pattern pattern3 = Pattern.compile("^\\D+(\\d+)$");
				}// basic
				else if(strClass.equals("stat")){
					// remove all rows containing a SELECT
					Elements trs = child.select("tr");
					// Loops over a selection made before any removal, so removing rows does not
					// disturb the iteration.
					for(Element tr:trs){
						if(tr.select("select").size() >0)
							tr.remove();
					}
					
					for(Element tr:child.select("tr:nth-child(2) td:not([align])")){
					}
					
					// fill the empty cell with the evolve benefit text
					try{
						// Only the first empty cell in a third-row position gets the benefit text.
						// If no such cell exists, get(0) throws and the catch leaves the table
						// unchanged.
						child.select("tr:nth-child(3) td:empty").get(0).html(skyozora_evolve_benefit);
					}
					catch(Exception e){
						// <td> not found.
					}

				}//stat
				else if(strClass.equals("capture")){
					// Dungeon names from links in second-row positions are joined with a bar:
					// links A and B give A|B. With no links, SOURCE is stored as an empty string.
					Elements dungeons = child.select("tr:nth-child(2) td a");
					StringBuilder sb = new StringBuilder();
					for(Element a_dungeon:dungeons){
						if(sb.length()>0)
							sb.append("|");
						sb.append(a_dungeon.text());
					}
					Log.v(TAG, "capture: " + sb.toString());
					cv.put("SOURCE", sb.toString());
				}// capture
				else if(strClass.equals("evolution")){
				}
				else if(strClass.equals("backfore")){
					// remove all style="XX" attributes
					for(Element img:child.select("img")){
						// Each thumbnail's inline style is replaced by one shared class.
						img.removeAttr("style");
						img.attr("class", "backforethumbnail");
						
						// insert title under each img
						String title = img.parent().attr("title");
						// The parent's title is appended under the image after a line break; an
						// absent title adds empty text.
						img.parent().appendElement("br");
						img.parent().appendText(title);
					}
					for(Element td:child.select("td")){
						td.removeAttr("align");
					}
				}
			}// find <table>
			else {// find <br>
				// remove <br> appears after table that's eliminated
				if(child.tag().equals(Tag.valueOf("BR"))
						&& toRemoveBr){
					// Only the first br after a removed table is dropped; the flag is reset so
					// later breaks stay.
					child.remove();
					toRemoveBr = false;
					continue;
				}
				else if(child.tag().equals(Tag.valueOf("div"))){
					// flag big pictures of monster
					child.addClass("bigpic");
				}
			}
		}//for
		// Runs after every child has been handled, so the capture SOURCE is already in cv. The
		// where argument is the URL's last path segment, not the code read from the cursor. Both
		// pets and missions URIs are notified so their observers reload.
		if(cv != null){
			// do update from cv
			int updated = mContext.getContentResolver().update(
					DataProvider.PETS_CONTENT_URI, 
					cv, 
					String.format("%s = ?", "_id"), 
					new String[]{
						Uri.parse(url).getLastPathSegment()
					});
			Log.v(TAG, "updated: " + updated);
			// update provider
			mContext.getContentResolver().notifyChange(DataProvider.PETS_CONTENT_URI, null);
			mContext.getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
		}
	}

}
