/*
 * A background task that gets a page's HTML for a URL and returns it together with the
 * PageRefactor built from it. call() chooses between a network fetch (loadFreshData) and the
 * per-URL cache file from getCachedHTML. The choice depends on the fresh-preferred flag, the cache
 * file's age and whether a network exists. A fresh fetch fills the bundled template and overwrites
 * the cache file, so a later cached load reuses the already refactored page. The empty hook
 * methods let a subclass receive the refactor, title, thumbnail and view; onRefactorInitialized
 * always runs before any refactoring on the new refactor.
 */
package com.garnolio.pndplus3.miniskyozora.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.garnolio.pndplus3.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import roboguice.inject.InjectResource;
import roboguice.util.RoboAsyncTask;

/**
 * Loads a skyozora page either fresh from the network or from the cached HTML file,
 * depending on the fresh-preferred flag, the cache age and the network state.
 */
public class AsyncLoadSkyozoraWeb extends RoboAsyncTask<Pair<PageRefactor, String>> {
  private static final String TAG = "AsyncLoadSkyozoraWeb";
  /**
   * Last fetched jsoup document; it stays null for cache loads and when the fetch throws, which a
   * subclass can check before showing its text.
   */
  Document doc;
  
  /**
   * These injected strings are the fetch user agent and the texts used as exception messages that
   * reach onException.
   */
  @InjectResource(R.string.desktop_ua)
  String desktop_ua;  
  @InjectResource(R.string.msv_parse_wrong)
  String msv_parse_wrong;
  @InjectResource(R.string.cat_sheet_no_network)
  String cat_sheet_no_network;
  @InjectResource(R.string.cat_sheet_missing_cache)
  String cat_sheet_missing_cache;
  
  protected String url = null;
  /**
   * When false, a cache younger than one day wins over the network; when true, the network is
   * tried first.
   */
  boolean freshPreferred = false;
  
  public AsyncLoadSkyozoraWeb(Context context, String url) {
    super(context);
    this.url = url;
  }
  public AsyncLoadSkyozoraWeb(Context context, String url, boolean freshPreferred) {
    super(context);
    this.url = url;
    this.freshPreferred = freshPreferred;
  }

  // callback interface
  protected void onTitleReady(String title) {
    
  }
  
  /**
   * The value is passed straight to PageRefactor.newInstance, so the base task builds refactors
   * without a view.
   */
  protected MiniSkyozoraView getMiniSkyozoraView() {
    return null;
  }
  
  protected void onThumbnailUrlReady(String thumbnailUrl) {
    
  }
  
  protected void onRefactorInitialized(PageRefactor refactor) {
    
  }
  protected boolean getFreshPreferred() {
    return freshPreferred;
  }
  
  @Override
  public Pair<PageRefactor, String> call() throws Exception {    
    // Read html page.
    Log.v(TAG, "getFreshPreferred(): " + getFreshPreferred());
    // Any exception from loadFreshData is printed and swallowed so the cache can still serve; e.g.
    // a fetch that passes the 10000 ms timeout falls through to read the file.
    if(getFreshPreferred()) {
      if (isNetworkAvailable()) {
        try {
          return loadFreshData();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
      File fHtml = getCachedHTML(getContext(), url);
      if(fHtml.exists()) {
        Log.v(TAG, "load cache");
        BufferedReader reader = new BufferedReader(new FileReader(fHtml));
        StringBuilder mini_skyozora = new StringBuilder();
        
        // readLine strips line terminators, so '\n' is appended again to keep the cached lines
        // apart.
        for (String mLine = reader.readLine(); mLine != null; mLine = reader.readLine()) {
          mini_skyozora.append(mLine).append('\n');
        }
        reader.close();
        
        String content = mini_skyozora.toString();
        PageRefactor refactor = PageRefactor.newInstance(url, Jsoup.parse(content), getContext(), getMiniSkyozoraView());
        onRefactorInitialized(refactor);
        // Cached HTML is already the filled template, so only individual refactoring runs, on the
        // body of a second parse of the same content.
        refactor.evalIndividualRefactoring(Jsoup.parse(content).select("body").get(0));
        return Pair.create(refactor, content);
      }else if(!isNetworkAvailable()){
        throw new Exception(cat_sheet_no_network);
      }else{
        throw new Exception(cat_sheet_missing_cache);
      }            
    }else {
      File fHtml = getCachedHTML(getContext(), url);
      // The cache is used if it exists and is under 86400 seconds old or no network exists; e.g. a
      // 30-hour-old file (108000 s) is used only offline.
      if (fHtml.exists()
          && ((System.currentTimeMillis() - fHtml.lastModified()) / 1000 < /*secs*/86400
          || !isNetworkAvailable())) {
        Log.v(TAG, "load cache");
        BufferedReader reader = new BufferedReader(new FileReader(fHtml));
        StringBuilder mini_skyozora = new StringBuilder();
        
        for (String mLine = reader.readLine(); mLine != null; mLine = reader.readLine()) {
          mini_skyozora.append(mLine).append('\n');
        }
        reader.close();
        
        String content = mini_skyozora.toString();
        PageRefactor refactor = PageRefactor.newInstance(url, Jsoup.parse(content), getContext(), getMiniSkyozoraView());
        onRefactorInitialized(refactor);
        refactor.evalIndividualRefactoring(Jsoup.parse(content).select("body").get(0));
        return Pair.create(refactor, content);
      } else if(!isNetworkAvailable()){
        throw new Exception(cat_sheet_no_network);
      }else{
        return loadFreshData();
      }      
    }
  }
  
  protected Pair<PageRefactor, String> loadFreshData() throws IOException {
      // Assigned first so the document is available even when a later step throws.
      doc = Jsoup.connect(url).userAgent(desktop_ua).timeout(10000).get();
    
    // Collect underlying resources.
    final PageRefactor refactor = PageRefactor.newInstance(url, doc, getContext(), getMiniSkyozoraView());
    onRefactorInitialized(refactor);
    String str_page_enum = refactor.getPageEnum();

        // first is the title and second the body content that go into the template.
        final Pair<String, String> refactoredPair = refactor.doRefactoring(doc);
        onTitleReady(refactoredPair.first);
        
        String content = refactoredPair.second;
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open("mini_skyozora.html")));
        StringBuilder mini_skyozora = new StringBuilder();
        
        // Unlike the cache read, lines are joined with no separator, so line breaks in the
        // template are dropped.
        for (String mLine = reader.readLine(); mLine != null; mLine = reader.readLine()) {
          mini_skyozora.append(mLine);
        }
        reader.close();
        
        // String.replace swaps every literal occurrence of each placeholder.
        String translated = mini_skyozora.toString()
            .replace("<?str_page_enum?>", str_page_enum)
            .replace("<?title?>", refactoredPair.first)
            .replace("<?content?>", content);
        
        onThumbnailUrlReady(refactor.getThumbnailUrl());
        
        // Overwriting the file also renews its modification time, which restarts the one-day cache
        // window.
        BufferedWriter html =  new BufferedWriter(new FileWriter(getCachedHTML(getContext(), url)));
        try {
          html.write(translated);
        } finally {
          html.close();
        }
        
        return Pair.create(refactor, translated);
  }
  
  private boolean isNetworkAvailable() {
    ConnectivityManager cm =
        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // Only checks that an active network exists.
    return (networkInfo != null);
  }
  
  /**
   * Every character other than ASCII letters and digits becomes '.', after Uri.encode; e.g.
   * authority "a.b.com" with path "/x/y" and no query gives "a.b.com-.2Fx.2Fy-.html" inside the
   * catsheet folder.
   */
  protected File getCachedHTML(Context context, String url) {
    File rootDir = context.getFilesDir();
    
    File catsheetDir = new File(rootDir, "catsheet");
    if (!catsheetDir.exists()) {
      catsheetDir.mkdir();
    }
    
    Uri uri = Uri.parse(url);
    String filename = String.format("%s-%s-%s.%s",
        uri.getAuthority().replaceAll(regularExpression, "."),
        Uri.encode(uri.getPath()).replaceAll(regularExpression, "."),
        uri.getQuery() != null ? Uri.encode(uri.getQuery()).replaceAll(regularExpression, ".") : "",
        "html");
    Log.v(TAG,  "filename=" + filename);
    
    return new File(catsheetDir, filename);
  }
  
  private static final String regularExpression = "[^a-zA-Z0-9]";
}
