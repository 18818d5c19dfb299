/*
 * Downloads the pet gallery JSON, resolves each pet's active skill, leader skill and awakening
 * icons against lists in the same payload, and upserts every pet into the pets content provider.
 * It then applies either nickname and food-experience rows from a remote CSV sheet or a built-in
 * food-experience table. After that it downloads thumbnails for rows not yet cached, prunes old
 * files, exports the table to CSV and notifies observers. Started from MainDrawer it shows a
 * progress dialog fed through a Handler made in onPreExecute; started from ClawerService it runs
 * without UI. temp_thumbnails carries icon URLs from the upsert loop to the thumbnail step.
 */
package com.garnolio.pndplus3.padex;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.ClawerService;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.padex.nodes.PetsJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import roboguice.inject.InjectResource;
import roboguice.util.RoboAsyncTask;

public class DownloadPetGalleryTask extends RoboAsyncTask<Boolean> {
	private static final String TAG = "DownloadPetGalleryTask";
	private static final String PET_GALLERY_URL = "https://pet-gallery.example/data/pets2.json";
	@InjectResource(R.string.tag_csv_production) String TAGS_CSV_PRODUCTION;
	@InjectResource(R.string.tag_csv_staging) String TAGS_CSV_STAGING;
	@InjectResource(R.array.skyozora_img_src) String[] skyozora_img_src;
	@InjectResource(R.array.skyozora_img_text) String[] skyozora_img_text;
	@InjectResource(R.array.skyozora_name_limiter) String[] skyozora_name_limiter;
	@InjectResource(R.string.skyozora_megas) String skyozora_megas;
	@InjectResource(R.string.desktop_ua) String desktop_ua;
	@InjectResource(R.array.replacer_sources) String[] replacer_sources;
	@InjectResource(R.array.replacer_destinations) String[] replacer_destinations;
	@InjectResource(R.array.pets_clawer_progress) String[] pets_clawer_progress;
	
	MainDrawer mMainDrawer = null;
	ClawerService mClawerService = null;
	/**
	 * Captures six groups: a leading number, the text after the dash, then four values each taken
	 * after a label and a colon, with the pieces separated by <br> or <br/> tags.
	 */
	private Pattern infoPattern = Pattern
			.compile("^(\\d+)\\s*-\\s*([^<]+)<br\\s*/?><br\\s*/?>[^<>:]+:\\s*([^<]+)<br\\s*/?>[^<>:]+:\\s*(.+)<br\\s*/?><br\\s*/?>[^<>:]+:\\s*([^<:]+)<br\\s*/?>[^<>:]+:\\s*(.+)$");
	// ^(\d+)\s*-\s*([^<]+)<br\s*/?><br\s*/?>[^<>:]+:\s*([^<]+)<br\s*/?>[^<>:]+:\s*(.+)<br\s*/?><br\s*/?>[^<>:]+:\s*([^<:]+)<br\s*/?>[^<>:]+:\s*(.+)$
	private ProgressDialog dialog = null;
	private Handler mHandler = null;
	InputStream tagsStream = null;
	@Inject SharedPreferences mSharedPreferences;
	@Inject SharedPreferences sharedpreferences;
	/**
	 * Filled in call() with pet code to icon URL, only for pets in the current download, so the
	 * thumbnail step finds null for any other uncached row.
	 */
	SparseArray<String> temp_thumbnails = new SparseArray<String>();

	public DownloadPetGalleryTask(MainDrawer context) {
		super(context);
		mMainDrawer = context;
	}

	public DownloadPetGalleryTask(ClawerService context) {
		super(context);
		mClawerService = context;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		Log.v(TAG, "items: onPreExecute");
		
		// Only the MainDrawer constructor sets mMainDrawer, so a ClawerService run leaves dialog
		// and mHandler null and both publish methods do nothing. The max stays 0 until the first
		// publishProgress supplies a total.
		if(mMainDrawer != null) {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage(pets_clawer_progress[0]);
			dialog.setMax(0);
			dialog.setCancelable(false);
			dialog.show();
			// Created here because onPreExecute runs on the UI thread, while call() runs in the
			// background and must post every dialog change through this Handler.
			mHandler = new Handler();
		}
	}

	/**
	 * Each post sets both max and progress, so one method serves every phase even though each
	 * phase has its own total.
	 */
	private void publishProgress(final int progress, final int max) {
		if(dialog != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dialog.setMax(max);
					dialog.setProgress(progress);
				}
			});
		}
	}
	
	private void publishMessage(final String message) {
		if(dialog != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					dialog.setMessage(message);
				}
			});
		}
	}
	
	@Override
	public Boolean call() throws Exception {
		// get the pet list from the pet gallery json and save it to the local database
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds: 3 seconds to connect and 30 seconds of read
		// inactivity.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet get = new HttpGet(
				PET_GALLERY_URL + "?q="
					+ PuzzleAlarmDBApp.getSeq());
		// Make GET request to the given URL
		HttpResponse httpResponse;
		httpResponse = client.execute(get);
		HttpEntity resEntity = httpResponse.getEntity();
		String  result = EntityUtils.toString(resEntity, "UTF-8");
				
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(PetsJson.Pet.class, new PetsJson.PetDeserializer());
		gsonBuilder.registerTypeAdapter(PetsJson.ActiveSkill.class, new PetsJson.ActiveSkillDeserializer());
		gsonBuilder.registerTypeAdapter(PetsJson.PassiveSkill.class, new PetsJson.PassiveSkillDeserializer());
		gsonBuilder.registerTypeAdapter(PetsJson.AwakenSkill.class, new PetsJson.AwakenSkillDeserializer());
		Gson gson = gsonBuilder.create();
		PetsJson pets_from_skyozora = gson.fromJson(result, PetsJson.class);
		
		// Sources and destinations are paired by index, so replacer_destinations must be at least
		// as long as replacer_sources. For example, source "fire" with destination "f.png" turns
		// "{fire}" into <img src="f.png"/>. The source is placed inside a regex unescaped.
		for(int i=0; i<pets_from_skyozora.skill.size(); i++){
			String description  = pets_from_skyozora.skill.get(i).description;
			for(int j=0; j<replacer_sources.length; j++){
				description = description.replaceAll(String.format("\\{%s\\}",replacer_sources[j]), String.format("<img src=\"%s\"/>", replacer_destinations[j]));
			}
			pets_from_skyozora.skill.get(i).description = description;
		}
		// Leader skill descriptions get the same placeholder replacement.
		for(int i=0; i<pets_from_skyozora.leader_skill.size(); i++){
			String description  = pets_from_skyozora.leader_skill.get(i).description;
			for(int j=0; j<replacer_sources.length; j++){
				description = description.replaceAll(String.format("\\{%s\\}",replacer_sources[j]), String.format("<img src=\"%s\"/>", replacer_destinations[j]));
			}
			pets_from_skyozora.leader_skill.get(i).description = description;
		}
		
		ListIterator<PetsJson.Pet> it = pets_from_skyozora.pets.listIterator();
		while(it.hasNext()){
			PetsJson.Pet pet = it.next();
			// Linear search for the skill whose _id matches; if none matches, the active fields
			// keep whatever the deserializer set.
			for(int j=0; j<pets_from_skyozora.skill.size(); j++){
				if (pets_from_skyozora.skill.get(j)._id == pet.active_id) {
					pet.active = pets_from_skyozora.skill.get(j).name;
					pet.active_descr =pets_from_skyozora.skill.get(j).description;
					pet.max_cool = pets_from_skyozora.skill.get(j).max;
					pet.max_slv = pets_from_skyozora.skill.get(j).min;
					// A max of 0 yields 99; otherwise, for example, max 10 and min 5 give 10 - 5 +
					// 1 = 6. max_slv holds the skill's min value and is later written to
					// ACTIVE_SKILL_MIN_COOL.
					pet.min_cool = pet.max_cool == 0 ? 99 : pet.max_cool - pet.max_slv + 1;
					break;
				}
			}
			for(int j=0; j<pets_from_skyozora.leader_skill.size(); j++){
				if (pets_from_skyozora.leader_skill.get(j)._id == pet.passive_id) {
					pet.passive = pets_from_skyozora.leader_skill.get(j).name;
					pet.passive_descr = pets_from_skyozora.leader_skill.get(j).description;
					break;
				}
			}
			Vector<String> mega_urls = new Vector<String>();
			// Awaken values are 1-based positions in kakusei, so value 3 reads kakusei.get(2). A
			// value of 0 or one past the list end throws, and the whole task then ends in
			// onException.
			for(int j=0; j<pet.awaken.length; j++){
				mega_urls.add(pets_from_skyozora.kakusei.get(pet.awaken[j]-1).iconurl);
			}
			// Icon URLs and sources are stored pipe-joined, e.g. "a.png|b.png"; a null source list
			// becomes an empty string.
			pet.awaken_descr = TextUtils.join("|", mega_urls);
			pet.source_descr = pet.sources != null ? TextUtils.join("|", pet.sources) : "";
		}
		
		Log.v(TAG,
				"pets: " + pets_from_skyozora.pets.size() + "\u3000" + "skill: " + pets_from_skyozora.skill.size() + "\u3000"
						+ "leader_skill: " + pets_from_skyozora.leader_skill.size() + "\u3000" + "kakusei: " + pets_from_skyozora.kakusei.size());
		// Serves as the progress maximum for both the upsert loop and the CSV sheet loop.
		int numOfPetsFromGallery = pets_from_skyozora.pets.size();
		int updateOrInsertCount = 0;
		
		publishMessage(pets_clawer_progress[1]);
		for (PetsJson.Pet pet : pets_from_skyozora.pets) {
			ContentValues cv = new ContentValues();
			cv.put("_id", pet.code);
			cv.put("NAME", pet.name);
			cv.put("COLOR1", pet.color1);
			cv.put("COLOR2", pet.color2);
			cv.put("TYPE1", pet.type1);
			cv.put("TYPE2", pet.type2);
			cv.put("TYPE3", pet.type3);
			cv.put("COST", pet.cost);
			cv.put("RARITY", pet.rarity);
			cv.put("PCOIN", pet.pcoin);
			cv.put("MAX_HP", pet.maxhp);
			cv.put("MAX_ATK", pet.maxatk);
			cv.put("MAX_RECOVER", pet.maxrec);
			cv.put("MAX_EXP", pet.maxexp);
			cv.put("EXP_TYPE", pet.exptype);
			cv.put("PASSIVE_SKILL_NAME", pet.passive);
			cv.put("PASSIVE_SKILL_DESCRIPTION", pet.passive_descr);
			cv.put("ACTIVE_SKILL_NAME", pet.active);
			cv.put("ACTIVE_SKILL_DESCRIPTION", pet.active_descr);
			cv.put("ACTIVE_SKILL_MAX_COOL", pet.max_cool);
			cv.put("ACTIVE_SKILL_MIN_COOL", pet.max_slv);
			cv.put("ACTIVE_SKILL_MINIMUM_COOLDOWN", pet.min_cool);
			cv.put("AWAKENS", Arrays.toString(pet.awaken));
			cv.put("AWAKENS_DESCRIPTION", pet.awaken_descr);
			cv.put("CHILDHOOD", pet.childhood);
			cv.put("MEGAEVO", pet.megaevo);
			cv.put("FOODS", Arrays.toString(pet.foods));
			temp_thumbnails.put(pet.code, pet.iconurl);
			cv.put("SOURCE", pet.source_descr);
			// Upsert by code: an existing row is updated and the affected-row count added;
			// otherwise an insert counts once when it returns a Uri.
			Cursor c = context.getContentResolver().query(DataProvider.PETS_CONTENT_URI, null,
					String.format("%s = ?", "_id"), new String[] { String.valueOf(pet.code) },
					"_id");
			boolean existed = c.getCount() > 0;
			c.close();
			if (existed) {
				updateOrInsertCount += context.getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv,
						String.format("%s = ?", "_id"), new String[] { String.valueOf(pet.code) });
			} else {
				Uri isCreated = context.getContentResolver().insert(DataProvider.PETS_CONTENT_URI, cv);
				if (isCreated != null) {
					updateOrInsertCount++;
				}
			}
			publishProgress(updateOrInsertCount, numOfPetsFromGallery);
		}
		
		if(sharedpreferences.getBoolean("sync_nickname_for_padex", false)){
			publishMessage(pets_clawer_progress[3]);
			URL url = new URL(PuzzleAlarmDBApp.getInstance().isDebugBuild() ? TAGS_CSV_STAGING : TAGS_CSV_PRODUCTION);
			tagsStream = url.openConnection().getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(tagsStream));
			String line;
			String[] RowData;
			updateOrInsertCount = 0;
			while ((line = br.readLine()) != null) {
				// split drops trailing empty fields, so a row like "12,,," yields one element.
				// Missing columns then fall back to "" or 0 through the caught index exceptions.
				// Column 0 is the code, 2 and 3 are the two name tags, 4 is food experience, and
				// column 1 is not read.
				RowData = line.split(",");	
				try {
					String code = RowData[0].trim();
					String cantonese = "";
					String mandarin = "";
					int food_exp = 0;
					try {
						cantonese = RowData[2];
					} catch (Exception e) {
						
					}
					try {
						mandarin = RowData[3];
					} catch (Exception e) {
						
					}
					try {
						food_exp = Integer.parseInt(RowData[4]);
					} catch (Exception e) {
						
					}
					// A row with nothing to set leaves the pet untouched but still advances
					// progress. TAGS stores the two names joined by a space.
					if(!cantonese.equals("") || !mandarin.equals("") || food_exp != 0) {
						ContentValues cv = new ContentValues();
						cv.put("TAGS", String.format("%s %s", cantonese, mandarin));
						cv.put("FOOD_EXP", food_exp);
						context.getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv,
								String.format("%s = ?", "_id"), new String[] { code });
					}
					updateOrInsertCount++;
					publishProgress(updateOrInsertCount, numOfPetsFromGallery);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// onFinally also closes tagsStream, which covers an exception thrown before this line.
			tagsStream.close();
		} else {
			// built-in food experience values used when the tags sheet is not synced
			SparseArray<Integer> foodexp = new SparseArray<Integer>();
			foodexp.put(176, 1500);
			foodexp.put(177, 15000);
			foodexp.put(178, 75000);
			foodexp.put(179, 1500);
			foodexp.put(180, 15000);
			foodexp.put(181, 75000);
			foodexp.put(252, 3000);
			foodexp.put(253, 22500);
			foodexp.put(254, 82500);
			foodexp.put(255, 3000);
			foodexp.put(256, 22500);
			foodexp.put(257, 82500);
			foodexp.put(258, 3000);
			foodexp.put(259, 22500);
			foodexp.put(260, 82500);
			foodexp.put(261, 150000);
			foodexp.put(304, 45000);
			foodexp.put(306, 45000);
			foodexp.put(308, 45000);
			foodexp.put(309, 150000);
			foodexp.put(429, 225000);
			foodexp.put(430, 150000);
			foodexp.put(520, 3000000);
			foodexp.put(521, 3000000);
			foodexp.put(522, 3000000);
			foodexp.put(523, 18000);
			foodexp.put(524, 18000);
			foodexp.put(525, 18000);
			foodexp.put(577, 18000);
			foodexp.put(578, 18000);
			foodexp.put(601, 45000);
			foodexp.put(603, 45000);
			foodexp.put(617, 150000);
			foodexp.put(618, 150000);
			foodexp.put(619, 150000);
			foodexp.put(681, 30000);
			foodexp.put(1005, 3000000);
			foodexp.put(1006, 3000000);
			foodexp.put(1323, 225000);
			foodexp.put(1324, 375000);
			// Each entry sets FOOD_EXP on the row whose _id equals the key; a key with no matching
			// row updates nothing.
			for(int i=0; i<foodexp.size(); i++) {
				int key = foodexp.keyAt(i);
				int exp = foodexp.get(key);
				ContentValues cv = new ContentValues();
				cv.put("FOOD_EXP", exp);
				context.getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv,
						String.format("%s = ?", "_id"), new String[] { String.valueOf(key) });
			}
		}
		
		publishMessage(pets_clawer_progress[4]);
		// Selects every row still flagged 0, including rows left uncached by earlier runs whose
		// downloads failed.
		Cursor uncached_thumbnails = context.getContentResolver().query(DataProvider.PETS_CONTENT_URI, null,
				String.format("%s == 0", "THUMBNAIL_CACHED"), null, "_id");
		if (uncached_thumbnails != null) {
			if (uncached_thumbnails.getCount() > 0) {
				updateOrInsertCount = 0;
				while (uncached_thumbnails.moveToNext()) {
					String code = uncached_thumbnails.getString(uncached_thumbnails
							.getColumnIndex("_id"));
					// A code missing from temp_thumbnails gives a null URL. new URL(null) then
					// throws MalformedURLException, an IOException, so the row is skipped.
					String thumbnail = temp_thumbnails.get(Integer.parseInt(code));
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(thumbnail).openConnection();
						connection.setDoInput(true);
						connection.connect();
						Bitmap response = BitmapFactory.decodeStream(connection.getInputStream());
						connection.disconnect();
						// A reply that is no picture decodes to null; the row stays uncached.
						if (response == null) throw new IOException("not a picture: " + thumbnail);
						// The PNG goes to the provider stream for the pet's own URI. The flag is
						// set only after the write succeeds, so any failure leaves it 0 and the
						// next run retries.
						OutputStream outStream = getContext().getContentResolver().openOutputStream(
								Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, code));
						response.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.close();

						ContentValues cv = new ContentValues();
						cv.put("THUMBNAIL_CACHED", 1);
						context.getContentResolver().update(DataProvider.PETS_CONTENT_URI, cv,
								String.format("%s = ?", "_id"), new String[] { code });
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Counts attempts rather than successes, so progress reaches the total even
					// when downloads fail.
					updateOrInsertCount++;
					publishProgress(updateOrInsertCount, uncached_thumbnails.getCount());
				}
			}
			uncached_thumbnails.close();
		}

		publishMessage(pets_clawer_progress[5]);
		File files_dir = getContext().getFilesDir();

		// listFiles returns null when the path is not a readable directory, hence the null checks.
		File[] file = files_dir.listFiles();
		int i;
		if (file != null) {
			for (i = 0; i < file.length; i++) {
				if (file[i].getName().startsWith("schedules-")) {
					file[i].delete();
				}
			}
		}
		// Only plain files directly inside catsheet are considered; subdirectories are skipped,
		// not descended into.
		file = (new File(files_dir, "catsheet")).listFiles();
		
		if (file != null) {
			for (File f : file){
				if (!f.isDirectory()){
					// remove cached sheets older than 30 days
					long lastMod = System.currentTimeMillis() - f.lastModified();
					if (lastMod/1000 > 2592000){
						f.delete();
					}
				}
			}
		}
		
		// Runs after every update so the exported CSV includes tags, food experience and thumbnail
		// flags.
		DataProvider.CSVConvertHelper.exportToCSV(DataProvider.PETS_CONTENT_URI,
				"pets.csv", getContext());
		
		// Lets cursors and observers registered on the pets URI reload.
		context.getContentResolver()
				.notifyChange(DataProvider.PETS_CONTENT_URI, null);
		// Each later phase that runs resets the counter, so the result reflects the last one. That
		// is thumbnail attempts if any row was uncached; otherwise sheet rows processed when
		// syncing; otherwise the upsert count. With syncing off and no uncached rows, true means
		// at least one pet was updated or inserted.
		return updateOrInsertCount > 0 ? true : false;
	}

	@Override
	protected void onSuccess(Boolean t) throws Exception {
		super.onSuccess(t);
		// Only a MainDrawer run has a drawer adapter to refresh; clearing the gallery flag and
		// notifying redraws the list.
		if(mMainDrawer != null) {
			mMainDrawer.mDrawerListAdapter.setGalleryRequiredUpdate(false).notifyDataSetChanged();
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		super.onException(e);
		// Shown for both MainDrawer and ClawerService runs, since either constructor supplies
		// context.
		Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// Releases the activity reference once the task is over, then closes any open sheet stream
		// and dismisses the dialog.
		mMainDrawer = null;
		Log.v(TAG, "items: onFinally");
		if(tagsStream != null) {
			try {
				tagsStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
