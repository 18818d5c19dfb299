/*
 * Adapts news pages: they are tagged with the page enum "news", and a JavaScript handler exposes
 * the stored "my_own_pets" preference. During individual refactoring every direct child of
 * div#page except the content div is hidden. Each link whose href mentions "stage" is checked
 * against the teams table, and when a team exists for that dungeon URL the anchor gets team="yes"
 * so the page can mark it.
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

public class NewsPageRefactor extends PageRefactor {
  public NewsPageRefactor(String url, Context context, MiniSkyozoraView webview) {
    super(url, context, webview);
  }
  
  @Override
  public String getPageEnum() {
    return "news";
  }
  
  /**
   * Read on every getMyOwnPets call, so JavaScript sees the current value or "" when unset.
   */
  @Inject
  SharedPreferences mSharedPreferences;
  
  @Override
  public Object getJavascriptHandler(MiniSkyozoraView webview) {
    return new Object() {
      @SuppressWarnings("unused")
      @JavascriptInterface
      public String getMyOwnPets() {
        return mSharedPreferences.getString("my_own_pets", "");
      }
    };
  }
  
  @Override
  protected Element onFindBody(Document doc) {
    // The whole html element serves as the body.
    return doc.select("html").get(0);
  }
    
  @Override
  protected void onIndividualRefactoring(Element div) {
    Log.v("PageRefactor", "onIndividualRefactoring: ");
    
    // Hide everything in the page except the content div.
    try {
      // Setting style replaces any inline style the child already had; selector failures are
      // ignored.
      Elements divs = div.select("div#page > *");
      for (Element childDiv : divs) {
        if(childDiv.tagName().equals("div") &&
            childDiv.className().equals("content")) continue;
        childDiv.attr("style", "display:none;");
      }
    } catch (Exception e) {
      // Do nothing.
    }    
    
    Elements as = div.select("a");
    for (Element a : as) {
      if(a.attr("href").contains("stage")) {
        try {
          // The decoded href becomes the path under the site root, so the lookup key matches that
          // built URL.
          Uri uri = Uri.parse("http://pad.skyozora.com/").buildUpon()
            .path(URLDecoder.decode(a.attr("href"), "UTF-8")).build();
          
          Log.v("PageRefactor", "anchor: " + uri);
          
          Cursor c = mContext.getContentResolver()
              .query(
                  DataProvider.TEAMS_CONTENT_URI, null,
                  String.format("%s = ?",
                        "DUNGEON_URL"),
                        new String[] { uri.toString() }, null);
          
          Log.v("PageRefactor", "c.getCount(): " + c.getCount());
          // One matching team row is enough to mark the anchor; errors, including a null cursor,
          // are logged per anchor and the loop continues.
          if (c.getCount() > 0) {
            a.attr("team", "yes");
          }
          c.close();
        }catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
