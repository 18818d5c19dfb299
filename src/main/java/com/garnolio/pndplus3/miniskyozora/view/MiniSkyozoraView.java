/*
 * A WebView that shows pages through its inner tasks instead of loading URLs itself.
 * loadSkyozoraUrl picks the news or normal task, and the task's hooks write refactor, title,
 * thumbnail and url back into this view. On success the task loads the HTML with
 * loadDataWithBaseURL and attaches the refactor's JavaScript handler. onPageFinished then reports
 * the outcome to the optional callback. Back navigation uses a URL history kept here, and link
 * clicks are routed to activities rather than followed in place.
 */
package com.garnolio.pndplus3.miniskyozora.view;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.padex.PetsViewer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.jsoup.Jsoup;

@SuppressLint("SetJavaScriptEnabled")
public class MiniSkyozoraView extends WebView {
  protected static final String TAG = "MiniSkyozoraView";
  
  /**
   * Set as soon as a task creates it, so after a failed load it can belong to the page that
   * failed.
   */
  public PageRefactor refactor;
  /**
   * Last shown URL; getUrl returns this instead of the WebView's own value.
   */
  private String url = null;
  public interface MiniSkyozoraViewCallback {
    public void onReceivedTitle(String title);
    public void onFinishDownload(boolean succeed);
    public void onUpdateComment(int idx, String comment, String numberedComment);
    public void onStartDownload();
    public void onTeamChanged(Uri dungeon);
    public void doDefaultTeamAvailable(Uri dungeon);
  }
  
  /**
   * Optional; every call site checks it for null.
   */
  public MiniSkyozoraViewCallback mMiniSkyozoraViewCallback = null;
  public void setMiniSkyozoraViewCallback(MiniSkyozoraViewCallback mMiniSkyozoraViewCallback) {
    this.mMiniSkyozoraViewCallback = mMiniSkyozoraViewCallback;
  }
  
  public static boolean isSupportedUrl(String url) {
    return isSupportedUrl(Uri.parse(url));
  }
  
  /**
   * Any path containing "stage/" qualifies, so the stage/info and stage/content tests add no
   * cases; a URI with no authority throws NullPointerException, which is caught and gives false.
   */
  public static boolean isSupportedUrl(Uri uri) {
    boolean bSupported = false;
    try {
      if(uri.getAuthority().contains("pad.skyozora.com")
          && !uri.getPath().contains("pets/search")) {
        if(uri.getPath().contains("stage/info")
          || uri.getPath().contains("stage/content")
          || uri.getPath().contains("stage/")
          || uri.getPath().contains("news/")
          || uri.getPath().contains("skill/")) {
          bSupported = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bSupported;
  }
  
  public MiniSkyozoraView(Context context) {
    super(context);
    init();
  }
  
  public MiniSkyozoraView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  private void init() {
    // Skips client setup when rendered by the layout editor.
    if(isInEditMode()) {
      return;
    }
    
    setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        
        // Handle callbacks.
        Log.d(TAG, "onReceivedTitle: " + title);
        if(mMiniSkyozoraViewCallback != null) {
          mMiniSkyozoraViewCallback.onReceivedTitle(title);
        }
      }
    });
    
    // JavaScript stays off here; each successful load turns it on or off for its own page.
    WebSettings ws = getSettings();
    ws.setDomStorageEnabled(true);
    ws.setAllowFileAccess(true);
    ws.setCacheMode(WebSettings.LOAD_DEFAULT);
    
    setWebViewClient(new WebViewClient() {
      // Every branch returns true, so the WebView never navigates itself; links with a fragment
      // are consumed, and the fragment "toast" shows the "title" query parameter as a toast.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Skyozora pages are opened in the app, anything else in an external viewer.
        Uri uri = Uri.parse(url);
        try {
          if(uri.getFragment() != null) {
            // try finding inter-link anchor.
            if(uri.getFragment().equals("toast")) {
              Toast.makeText(getContext(), uri.getQueryParameter("title"), Toast.LENGTH_SHORT).show();
            }
            return true;
          }else if(isSupportedUrl(uri)) {
            // A supported path containing "video" opens an external viewer built from the last
            // path segment; other supported pages open in WebContentActivity.
            if(uri.getPath().contains("video")) {
              Intent youtube = new Intent(Intent.ACTION_VIEW);
              youtube.setData(Uri.parse("http://www.youtube.com/watch?v=" + uri.getLastPathSegment()));
              getContext().startActivity(youtube);
            }else {
              Intent webIntent = new Intent(getContext(), WebContentActivity.class);
              webIntent.setData(uri);
              getContext().startActivity(webIntent);
            }
            return true;
          }else if(uri.getLastPathSegment() != null && uri.getLastPathSegment().equals("~self")) {
            return true;
          }else if(uri.getAuthority().contains("pad.skyozora.com")
                      && !uri.getPath().contains("pets/search")
                      && (uri.getPath().contains("pets/"))) {
            Intent webIntent = new Intent(getContext(), PetsViewer.class);
            webIntent.setData(uri);
            getContext().startActivity(webIntent);
            return true;
          }
        }catch(Exception e) {
          e.printStackTrace();
        }
        // Anything unmatched, including URIs whose checks threw, goes to a generic ACTION_VIEW
        // intent.
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(uri);
        getContext().startActivity(webIntent);
        return true;
      }
      
      @Override  
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
        Log.d(TAG, "onReceivedError: " + description);
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
      
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);        
        
        Log.d(TAG, "onPageFinished: " + url);
        
        MiniSkyozoraView.this.url = url;
        Uri uri = Uri.parse(url);
        Log.d(TAG, "uri: " + uri);
        
        if(mMiniSkyozoraViewCallback != null) {
          // Reports true only if the last task did not fail and the refactor supports cat sheets.
          mMiniSkyozoraViewCallback.onFinishDownload(
              !didExceptionFoundOnDownload ? (refactor != null && refactor.getCatsheetSupported()) : false);
        }
      }
    });
    
    Log.v(TAG, "init");
  }
  
  private boolean bCatSheetMode = false;
  /**
   * Set by onException after the error page is loaded and cleared by onSuccess; onPageFinished
   * reads it to report failure.
   */
  private boolean didExceptionFoundOnDownload = false;
  
  private String optionalThumbnailUrl = null;
  
  public boolean saveAsCatsheet() {
    // Always true.
    return true;
  }
  
  String title = null;
  /**
   * Binds the base task's hooks to this view's fields, so title, thumbnail and refactor are
   * written while the page loads.
   */
  public class MyAsyncLoadSkyozoraWeb extends AsyncLoadSkyozoraWeb {
    public MyAsyncLoadSkyozoraWeb(Context context, String url, boolean freshPreferred) {
      super(context, url, freshPreferred);
    }
    
    public MyAsyncLoadSkyozoraWeb(Context context, String url){
      super(context, url);
    }
    
    @Override
    protected void onTitleReady(String title) {
      MiniSkyozoraView.this.title = title;
    }
    
    @Override
    protected MiniSkyozoraView getMiniSkyozoraView(){
      return MiniSkyozoraView.this;
    }
    
    @Override
    protected void onThumbnailUrlReady(String thumbnailUrl) {
      optionalThumbnailUrl = thumbnailUrl;
    }
    
    @Override
    protected void onRefactorInitialized(PageRefactor refactor) {
      MiniSkyozoraView.this.refactor = refactor;
    }
    
    @Override
    protected void onPreExecute() throws Exception {
      super.onPreExecute();
      if(mMiniSkyozoraViewCallback != null) {
        mMiniSkyozoraViewCallback.onStartDownload();
      }
    }
    
    @Override
    protected void onException(Exception e) throws RuntimeException {
      super.onException(e);
      Log.v(TAG, "onException: " + e);
      e.printStackTrace();
      
      // The message is either the exception text, a line break and msv_parse_wrong, or only
      // msv_parse_wrong when the text is null; the fetched page text follows when doc is set.
      String s = e.getLocalizedMessage() == null ?
          msv_parse_wrong : e.getLocalizedMessage() + "<br>"  + msv_parse_wrong;
      // The page may not have been downloaded at all.
      loadDataWithBaseURL(url, s + "<br><br><br>" + (doc != null ? doc.text() : ""), "text/html", "utf-8", null);
      didExceptionFoundOnDownload = true;
    }
    
    @Override
    protected void onSuccess(Pair<PageRefactor, String> result) throws Exception {
      super.onSuccess(result);
      Log.v(TAG, "onSuccess: " + result);
      
      // The right-hand url is the task's inherited field, because inherited members shadow the
      // enclosing view's.
      MiniSkyozoraView.this.url = url;
      
      // refactor here is the view's field, set by onRefactorInitialized during call(); the handler
      // is requested twice, so the object exposed as "pnd" is a second instance.
      getSettings().setJavaScriptEnabled(refactor.getCatsheetSupported() || refactor.getJavascriptHandler(MiniSkyozoraView.this) != null);
      addJavascriptInterface(refactor.getJavascriptHandler(MiniSkyozoraView.this), "pnd");
      // Using the page URL as base lets relative links and resources resolve against the site.
      loadDataWithBaseURL(url, result.second, "text/html", "utf-8", null);
      
      didExceptionFoundOnDownload = false;
      
      // In cat-sheet mode success is reported here, before onPageFinished reports again.
      if(bCatSheetMode && mMiniSkyozoraViewCallback != null) {
        mMiniSkyozoraViewCallback.onFinishDownload(true);
      }
    } 
  }
  
  /**
   * For news pages the fetch uses no desktop user agent and no template; the document's own HTML
   * is cached and shown.
   */
  public class MyAsyncLoadSkyozoraNews extends MyAsyncLoadSkyozoraWeb {
    public MyAsyncLoadSkyozoraNews(Context context, String url, boolean freshPreferred) {
      super(context, url, freshPreferred);
    }
    
    public MyAsyncLoadSkyozoraNews(Context context, String url){
      super(context, url);
    }
    
    @Override
    protected Pair<PageRefactor, String> loadFreshData() throws IOException {
        doc = Jsoup.connect(url).timeout(10000).get();
        
        // Collect underlying resources.
        final PageRefactor refactor = PageRefactor.newInstance(url, doc, getContext(), getMiniSkyozoraView());
        onRefactorInitialized(refactor);
        
        final Pair<String, String> refactoredPair = refactor.doRefactoring(doc);
        onTitleReady(refactoredPair.first);        
        onThumbnailUrlReady(refactor.getThumbnailUrl());
        
        BufferedWriter html =  new BufferedWriter(new FileWriter(getCachedHTML(getContext(), url)));
        try {
          // Written after doRefactoring has run on the same doc.
          html.write(doc.html());
        } finally {
          html.close();
        }
        
      return Pair.create(refactor, doc.html());
    }
  }
  
  public void reloadSkyozoraUrl() {
    // Fresh-preferred reload of the current page; history is left unchanged.
    if(url.startsWith("http://pad.skyozora.com/news/"))
      new MyAsyncLoadSkyozoraNews(getContext(), url, true).execute();
    else
      new MyAsyncLoadSkyozoraWeb(getContext(), url, true).execute();
  }
  
  @Override
  public String getUrl() {
    return url;
  }
  
  @Override
  public String getTitle() {
    return title == null ? super.getTitle() : title;
  }
  
  /**
   * URLs shown before the current one, newest last; it replaces the WebView's own back list.
   */
  Vector<String> history = new Vector<String>();
  @Override
  public boolean canGoBack() {
    return !history.isEmpty();
  }
  
  @Override
  public void goBack() {
    // Precondition: canGoBack() is true, since lastElement throws on an empty Vector; loading with
    // bBackward removes that entry.
    if(history.lastElement() != null) {
      loadSkyozoraUrl(history.lastElement(), true);
    }
  }
  
  public void loadSkyozoraUrl(String url) {
    // Drop the query of stage pages.
    if(url.startsWith("http://pad.skyozora.com/stage/")) {
      // Stage pages lose their query, so links that differ only by query share one URL and one
      // cache file.
      url = Uri.parse(url).buildUpon().query("").build().toString();
    }
    this.loadSkyozoraUrl(url, false);
  }
  
  public void saveScrollPosition(long id){
    // positionTopView - empty space above web view
    // contentHeight - height of web view
    // currentScrollPosition
    // percentWebview - percent of web view which lies above user's top view
    float positionTopView = getTop();
    float contentHeight = getContentHeight();
    float currentScrollPosition = getScrollY();
    // Example: top 100, scrollY 600 and content height 2000 give (600-100)/2000 = 0.25; a height
    // of 0 yields Infinity or NaN, not an exception.
    float percentWebview = (currentScrollPosition - positionTopView)/contentHeight;
    
    ContentValues cv = new ContentValues();
    cv.put("SCROLL", percentWebview);    
    // Stored in the SCROLL column of the cat sheet row whose _id equals id.
    int updated =
        getContext().getContentResolver().update(
            DataProvider.CATSHEETS_CONTENT_URI,
            cv,
            String.format("%s = ?", "_id"),
            new String[] { String.valueOf(id) });
    Log.d(TAG, "scroll updated: " + updated + " " + id);
  }

  public void loadSkyozoraUrl(String url, boolean bBackward) {
	    Log.v(TAG, "loadSkyozoraUrl: " + url);
	    // Forward loads push the current URL if there is one; backward loads pop the entry goBack
	    // is loading.
	    if(!bBackward) {
	      if(this.url != null)
	        history.add(this.url);
	    }else {
	      history.remove(history.size() - 1);
	    }
	    // Tasks start with freshPreferred false, so a cache under one day old is shown.
	    if(url.startsWith("http://pad.skyozora.com/news/"))
	      new MyAsyncLoadSkyozoraNews(getContext(), url).execute();
	    else
	      new MyAsyncLoadSkyozoraWeb(getContext(), url).execute();
  }
  
  /**
   * If true, a successful load reports a finished download right away.
   * @param bCatSheetMode
   */
  public void setCachedCatSheetMode(boolean bCatSheetMode) {
    this.bCatSheetMode = bCatSheetMode;
  }
  
  public String getThumbnailUrl() {
    // Only fresh loads set this, so after a cached load it still holds an earlier page's value or
    // null.
    return optionalThumbnailUrl;
  }
}
