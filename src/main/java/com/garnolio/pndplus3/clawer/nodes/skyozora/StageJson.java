/*
 * Parses stage JSON into a flat list of dungeon summaries tagged with their category.
 * StageDeserializer expects a "stage" object that maps each category key to an array. It
 * deserializes each array as DungeonSummary[] through the Gson context and stamps the key onto
 * every dungeon. DungeonSummaryDeserializer reads one dungeon from a positional array of name,
 * thumbnail and optional remark.
 */
package com.garnolio.pndplus3.clawer.nodes.skyozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Vector;

import roboguice.RoboGuice;

public class StageJson {

	public static final String TAG = StageJson.class.getSimpleName();
	
	public Vector<DungeonSummary> dungeons = new Vector<DungeonSummary>();
	
	public static class StageDeserializer implements JsonDeserializer<StageJson> {
		
		@Inject SharedPreferences mSharedPreferences;
		
		/**
		 * mSharedPreferences is filled through RoboGuice, so the given Context's injector must be
		 * able to supply it.
		 */
		public StageDeserializer(Context context) {
			RoboGuice.getInjector(context).injectMembersWithoutViews(StageDeserializer.this);
		}

		@Override
		public StageJson deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {	
			JsonObject jsonObj = json.getAsJsonObject().getAsJsonObject("stage");
			StageJson stage = new StageJson();
			// Category keys are collected in iteration order and stored as a comma-joined
			// "hidden_cats" preference with a synchronous commit. An empty stage object leaves the
			// stored value untouched.
			String[] cats = new String[jsonObj.entrySet().size()];
			int i = 0;
			for (Map.Entry<String, JsonElement> entry : jsonObj.entrySet()) {
				cats[i++] = entry.getKey();
				DungeonSummary[] dungeons = context.deserialize(jsonObj.get(entry.getKey()), DungeonSummary[].class);
				for (DungeonSummary dungeon : dungeons) {
					dungeon.hidden_category = entry.getKey();
					stage.dungeons.add(dungeon);
				}				
			}
			if (jsonObj.entrySet().size() > 0)
				mSharedPreferences.edit().putString("hidden_cats", TextUtils.join(",", cats)).commit();
			return stage;
		}
	
	}
	
	public static class DungeonSummaryDeserializer implements JsonDeserializer<DungeonSummary> {

		@Override
		public DungeonSummary deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonArray jsonArray = json.getAsJsonArray();
			DungeonSummary dungeon = new DungeonSummary();
			dungeon.name = jsonArray.get(0).getAsString();
			dungeon.thumbnail = jsonArray.get(1).getAsString();
			// A two-element array leaves remark null; elements past the third are ignored.
			dungeon.remark = (jsonArray.size() > 2) ? jsonArray.get(2).getAsString() : null;
			return dungeon;
		}	
	}

	@Override
	public String toString() {
		return "StageJson [dungeons=" + dungeons + "]";
	}
	
	public static class DungeonSummary {
		public String name;
		public String thumbnail;
		public String remark;
		public String hidden_category;
		
		@Override
		public String toString() {
			return "DungeonSummary [name=" + name + ", thumbnail=" + thumbnail
					+ ", remark=" + remark + ", category=" + hidden_category + "]";
		}
	}
	
}
