/*
 * Imports a team from the link that launched this activity and shows it so the user can keep it.
 * DecodeAndImportTinyUrl runs on a worker thread: it makes one HTTP request to resolve the link,
 * then stores the resolved link's query parameters as a team row plus strategy rows. It publishes
 * the new row through teamUri. Its onSuccess, on the UI thread, loads the team's dungeon page into
 * the embedded view. The import button promotes the stored row from import status to permanent
 * status, and most view, token and loader callbacks are passed straight to mWebTeamLayer.
 */
package com.garnolio.pndplus3.catsheets;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebTeamLayer;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_team_import)
public class TeamImporter extends RoboFragmentActivity implements MiniSkyozoraView.MiniSkyozoraViewCallback, TokenCompleteTextView.TokenListener, LoaderManager.LoaderCallbacks<Cursor>, TokenCompleteTextView.OnTokenClickListener{
	private final static String TAG = "ImportCatSheet";

    /**
     * Built with this activity before onCreate runs; its own onCreate is called only at the end of
     * this class's onCreate, and later lifecycle calls are forwarded to it.
     */
    WebTeamLayer mWebTeamLayer = new WebTeamLayer(this);
	
	@Inject NotificationManager mNotificationManager;
	@Inject SharedPreferences mSharedPreferences;
	
	@InjectResource(R.string.import_team_and_strategies_title) String import_team_and_strategies_title;
    @InjectView(R.id.sourcefromtext) TextView sourcefromtext;
	@InjectView(R.id.miniSkyozoraView) 	MiniSkyozoraView webContent;
	@InjectView(R.id.import_team_button) 	Button import_team_button;
	
	// Written by the import task's worker thread and read by the import button.
	volatile Uri teamUri=null;
	SimpleCursorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webContent.setCachedCatSheetMode(false);
		webContent.setMiniSkyozoraViewCallback(this);
		
		// Runs on every onCreate, so each creation of this activity inserts another team row when
		// the link carries parameters.
		new DecodeAndImportTinyUrl(this, getIntent().getData()).execute();
		
		import_team_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Nothing was imported yet: the task is still running, or the link held no team.
				if (teamUri == null) return;
				ContentValues values = new ContentValues();
				values.put("STATUS", DataProvider.TeamsTable.STATUS_PERM);
				// Matches the row by the id at the end of the inserted URI; for example, an insert
				// that returned a URI ending in "12" updates the row whose _id is "12".
				int updated_teams = getContentResolver().update(DataProvider.TEAMS_CONTENT_URI, values, String.format("%s = ?","_id"), new String[]{teamUri.getLastPathSegment()});
				Log.v(TAG, "updated_teams: "+updated_teams);

				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				// Opens whatever page the view is showing at the moment of the click, not
				// necessarily the dungeon URL first loaded.
				webIntent.setData(Uri.parse(webContent.getUrl()));
				startActivity(webIntent);
				finish();
			}
		});
		
		sourcefromtext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				TextView tv = (TextView)v;
				// Drops the first run of non-space characters and the spaces after it, so text
				// such as "Source: <url>" becomes just the URL; this relies on the URL following a
				// single leading word.
				String url = tv.getText().toString().replaceAll("^\\S+\\s+", "");
				
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse(url));
				startActivity(webIntent);
			}
		});

		// Returning true keeps every link the user follows out of the embedded view and sends it
		// to an outside app instead.
		webContent.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse(url));
				startActivity(webIntent);
				return true;
			}
		});
        Display mDisplay = getWindowManager().getDefaultDisplay();
        // The view is sized to 90% of the display height; a 1280-pixel display gives 1152.
        webContent.getLayoutParams().height=(int) (mDisplay.getHeight()*0.9);
        
        mWebTeamLayer.onCreate(savedInstanceState);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mWebTeamLayer.onActivityResult(requestCode, resultCode, data);
	};
	
	protected void onPause() {
		super.onPause();
		mWebTeamLayer.onPause();
	};
	
	public void onStartDownload() {
		mWebTeamLayer.onStartDownload();
	}
	
	public void onFinishDownload(boolean catsheetsupported) {
		mWebTeamLayer.onFinishDownload(catsheetsupported);
	};
	
	public void onReceivedTitle(String title) {
	}
	
	protected void onDestroy() {
		super.onDestroy();
		mWebTeamLayer.destory();;
	};
	
	public void onTeamChanged(Uri uri) {
		mWebTeamLayer.onTeamChanged(uri);
	}
	@Override
	public void onUpdateComment(int id, String current_comment, String title) {
		// Comments can't be changed here, so the user is told to import the team first.
		Toast.makeText(TeamImporter.this, R.string.import_first, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		return mWebTeamLayer.onCreateDialog(id, bundle);
	}
	public void doDefaultTeamAvailable(Uri teamUri) {
		mWebTeamLayer.doDefaultTeamAvailable(teamUri);
	}
	@Override
	public void onClick(View view, ReplacementSpan span, Object token) {
		mWebTeamLayer.onClick(view, span, token);
		
	}
	@Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        return mWebTeamLayer.onCreateLoader(loaderID, bundle);
    }
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mWebTeamLayer.onLoadFinished(loader, cursor);
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mWebTeamLayer.onLoaderReset(loader);
	}

	@Override
	public void onTokenAdded(Object token) {
		mWebTeamLayer.onTokenAdded(token);
	}

	@Override
	public void onTokenRemoved(Object token) {
		mWebTeamLayer.onTokenRemoved( token);
	}

	public class DecodeAndImportTinyUrl extends RoboAsyncTask<String>{
		Uri uri = null;
		String team_title = null;
		protected DecodeAndImportTinyUrl(Context context, Uri uri) {
			super(context);
			this.uri = uri;
		}
		@Override
		public String call() throws Exception {
			// Every occurrence of "/pnd+" is removed from the whole link before it is opened.
			URL url = new URL(uri.toString().replace("/pnd+",""));
			HttpURLConnection ucon= (HttpURLConnection)url.openConnection();
			// Redirects are not followed, so the Location header of a 301 or 302 can be read
			// directly; both timeouts are ten seconds.
			ucon.setInstanceFollowRedirects(false);
			ucon.setConnectTimeout(10000);
			ucon.setReadTimeout(10000);
			if(ucon.getResponseCode()==301||ucon.getResponseCode()==302){
				// new URL requires an absolute Location; a missing or relative one throws, ending
				// call before anything is stored, so onSuccess never runs. Any other status code
				// keeps the original link and its query.
				uri = Uri.parse(new URL(ucon.getHeaderField("Location")).toString());
			}else{
				Map<String,List<String>> fields = ucon.getHeaderFields();
				for(String name : fields.keySet()){
					Log.v(TAG, name+" : "+fields.get(name).get(0));
				}
				// With no redirect, the body is read to the end and thrown away.
				ucon.connect();
				//dummy read content
				InputStreamReader in = new InputStreamReader((InputStream) ucon.getContent());
				BufferedReader buff = new BufferedReader(in);
		        while (buff.readLine() != null){}
		        buff.close();
			}
			ucon.disconnect();
			// Parameters come from the redirect target if there was one; with none, nothing is
			// stored and null is returned, so onSuccess changes nothing.
			Set<String> params = uri.getQueryParameterNames();
			if(!params.isEmpty()){
				ContentValues values = new ContentValues();
				ContentValues stra_values;
				HashMap<Integer, String> strategies = new HashMap<Integer, String>();
				for(String param : params){
					Log.v(TAG,  "param: "+param+" "+uri.getQueryParameter(param));
					// The text after "cw_" must be an integer, since "cw_3" becomes strategy row
					// 3. A non-numeric suffix throws, and the import stops before the team row is
					// inserted.
					if(param.startsWith("cw_")){
						strategies.put(Integer.parseInt(param.replace("cw_", "")), uri.getQueryParameter(param));
					}else if(param.equals("AS_DEFAULT")){
						// The parameter's own value is ignored and the current time is stored
						// instead.
						values.put(param, System.currentTimeMillis());
					}else{
						values.put(param, uri.getQueryParameter(param));
					}
				}
				// Put after the loop, so it overrides any STATUS parameter in the link.
				values.put("STATUS", DataProvider.TeamsTable.STATUS_IMPORT);
				team_title = values.getAsString("TITLE");
				// Set on the worker thread, so the import button can act on the row even before
				// onSuccess runs.
				teamUri = getContentResolver().insert(DataProvider.TEAMS_CONTENT_URI, values);
				int update = 0;
				for(Integer row_id : strategies.keySet()){
					stra_values = new ContentValues();
					stra_values.put("CONTENT", strategies.get(row_id));
					// Replaces the content of an existing row for this team and row number; only
					// when no row matched is a new one inserted.
					update = getContentResolver().update(DataProvider.STRATEGIES_CONTENT_URI, stra_values,
							String.format("%s=? and %s=?", "TEAM_ID", "ROW_ID"),
							new String[]{teamUri.getLastPathSegment(),String.valueOf(row_id)});
					if (update==0){
						stra_values.put("CONTENT", strategies.get(row_id));
						stra_values.put("TEAM_ID", teamUri.getLastPathSegment());
						stra_values.put("ROW_ID", row_id);
						getContentResolver().insert(DataProvider.STRATEGIES_CONTENT_URI, stra_values);
					}
				}
				// Null when the link had no DUNGEON_URL parameter, which leaves the title and view
				// unchanged.
				return values.getAsString("DUNGEON_URL");
			}
			return null;
		}
		@Override
		protected void onSuccess(String dungeon_url) throws Exception {
			super.onSuccess(dungeon_url);
			if (dungeon_url!=null){
				// Runs on the UI thread; a link without TITLE shows the text "null" in the title,
				// because %s formats a null argument that way.
				setTitle(String.format(import_team_and_strategies_title, team_title));
				webContent.loadSkyozoraUrl(dungeon_url);
				sourcefromtext.setText(String.format(getString(R.string.str_source_from_url), dungeon_url));
			}
		}
		
	}
}
