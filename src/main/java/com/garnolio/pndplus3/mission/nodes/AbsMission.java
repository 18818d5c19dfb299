/*
 * Base type for mission records. Their fields are stored as JSON in a row's FORMULA column, while
 * id, pin type and count come from separate columns. getInstanceByCursor picks a subclass from
 * MISSION_TYPE, parses the JSON with Gson and then fills the row-only fields. The view methods
 * build several presentations from one object: a spinner row, an overlay variant with a white
 * arrow, a clickable overlay, and a detail view whose pin spinner and count field write straight
 * back to the provider. Subclasses supply the layout, badge, title and detail-child visibility.
 */
package com.garnolio.pndplus3.mission.nodes;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.garnolio.pndplus3.padex.AdvancePetSearchDelegate;

public abstract class AbsMission {

	/**
	 * Mission type code, -1 until set; subclasses use it to index string arrays and to choose
	 * badge layouts.
	 */
	public int							type 		= -1;

	/**
	 * Pet code, used as the path segment of the image Uri in the pets provider and of the external
	 * page Uri stored in view tags.
	 */
	public String 						pet 		= null;

	public boolean 						pinned 		= false;

    /**
     * Number of repetitions; on load it is replaced by COUNT_MISSION and it is shown as x followed
     * by the number.
     */
    public int                          count       = 1;

    /**
     * Index into pin_types. It defaults to the last entry and is replaced by the PINNED column on
     * load.
     */
    public int                          pin_type    = DataProvider.MissionsTable.pin_types.length - 1;

    /**
     * Row id in the missions provider, taken from the _id column after parsing; every update uses
     * it as the key.
     */
    public long                         _id;


    private static final String TAG = "AbsMission";
    /**
     * Reads the cursor's current row, which must have FORMULA, MISSION_TYPE, _id, PINNED and
     * COUNT_MISSION columns. The four evolution-style types share EvolutionMission and the growth
     * type uses GrowthMission.
     */
    public static AbsMission getInstanceByCursor(Cursor cursor) throws Exception {

        Gson gson = new Gson();

        AbsMission mission = null;
        Log.v(TAG, "COLUMN_FORMULA: " + cursor.getString(cursor.getColumnIndex("FORMULA")));
        switch(cursor.getInt(cursor.getColumnIndex("MISSION_TYPE"))) {
            case DataProvider.MissionsTable.TYPE_EVOLVE3: // MEGALIZE
            case DataProvider.MissionsTable.TYPE_DEVOLVE: // DEVOLUTION
            case DataProvider.MissionsTable.TYPE_EVOLVE2:
            case DataProvider.MissionsTable.TYPE_EVOLVE1: // EVOLUTION
                mission = gson.fromJson(cursor.getString(cursor.getColumnIndex("FORMULA")), EvolutionMission.class);
                break;
            case DataProvider.MissionsTable.TYPE_GROWTH: //GROWTH
                mission = gson.fromJson(cursor.getString(cursor.getColumnIndex("FORMULA")), GrowthMission.class);
                break;
            default:
                break;
        }

        return mission.completeObjectByCursor(cursor);
    }

    public abstract String getTitle(Context context);

    /**
     * These columns are assigned after parsing, so they override whatever the JSON held; a FORMULA
     * with count 1 in a row whose COUNT_MISSION is 4 yields count 4.
     */
    private AbsMission completeObjectByCursor(Cursor cursor) {

        this._id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.pin_type = cursor.getInt(cursor.getColumnIndex("PINNED"));
        this.count = cursor.getInt(cursor.getColumnIndex("COUNT_MISSION"));

        return this;
    }

    public abstract int getSpinnerItemLayoutId();

    /**
     * Gives the visibility for each direct child of a detail root; bindDetailView applies it.
     */
    abstract int getViewVisibility(View view);

	/**
	 * Inflates the subclass layout without a parent and then binds it with bindItemView, which
	 * subclasses may extend.
	 */
	public View getSpinnerItemView(Context context) {
		LayoutInflater mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = mLayoutInflater.inflate(getSpinnerItemLayoutId(), null);
        bindItemView(convertView);
		return convertView;
	}

    public void bindItemView(View convertView) {
        ImageView source_pet = (ImageView)convertView.findViewById(R.id.source_pet);
        // The tag holds the pet's external page Uri for the click handler in
        // getClickableOverlayMissionView, while the image itself loads from the pets content Uri.
        source_pet.setTag(Uri.parse(String.format("http://pad.skyozora.com/pets/%s", this.pet)));
        source_pet.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, this.pet));

        ImageView pin_indicator = (ImageView)convertView.findViewById(R.id.pin_indicator);
        // pin_type must be a valid index into pin_types; it comes from the PINNED column.
        pin_indicator.setImageResource(DataProvider.MissionsTable.pin_types[this.pin_type]);

        TextView number_of_tv = (TextView)convertView.findViewById(R.id.number_of_tv);
        // A count of 3 shows x3.
        number_of_tv.setText(String.format("x%d", this.count));

        RelativeLayout badge_view = (RelativeLayout)convertView.findViewById(R.id.badge_view);
        // Cleared first, so rebinding a reused view replaces the badge instead of adding a second
        // one.
        badge_view.removeAllViews();
        // Badge is 48 dp square with 5 dp margins; at density 1.5 that is 72 px with 7 px margins,
        // the 7.5 being truncated by the int cast.
        int badge_size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,  convertView.getContext().getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badge_size, badge_size);
        int badge_margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,  convertView.getContext().getResources().getDisplayMetrics());
        params.setMargins(badge_margin, badge_margin, badge_margin, badge_margin);
        badge_view.addView(getBadgeView(convertView.getContext()), params);
    }

    /**
     * Same as the spinner row except that the layout's arrow ImageView shows the white right
     * arrow.
     */
    public View getOverlayMissionView(Context context) {
        View view = getSpinnerItemView(context);
        ((ImageView)view.findViewById(R.id.arrow)).setImageResource(R.drawable.right_white_arrow);
        return view;
    }

    /**
     * view must be a ViewGroup; each direct child is shown or hidden through the subclass's
     * getViewVisibility before the fields are bound.
     */
    public void bindDetailView(final View view) {
        ViewGroup rootGroup = (ViewGroup)view;
        for (int i = 0; i < rootGroup.getChildCount(); ++i)
            rootGroup.getChildAt(i).setVisibility(getViewVisibility(rootGroup.getChildAt(i)));

        // Default pin labels; a saved preference pin_text_N overrides label N, and otherwise each
        // position falls back to the array entry.
        final String[] pin_type_text = view.getContext().getResources().getStringArray(R.array.pin_type_text);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        ImageView source_pet = (ImageView)view.findViewById(R.id.source_pet);
        source_pet.setTag(Uri.parse(String.format("http://pad.skyozora.com/pets/%s", this.pet)));
        source_pet.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, this.pet));

        Spinner pin_color_spinner = (Spinner)view.findViewById(R.id.pin_color_spinner);
        pin_color_spinner.setAdapter(new AdvancePetSearchDelegate.ImageAdapter(view.getContext(),
                R.layout.spinner_mission_cardexpand_pintype_item_view,
                R.layout.spinner_mission_cardexpand_pintype_dropdown_view,
                DataProvider.MissionsTable.pin_types) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView group_title = (TextView)view.findViewById(R.id.group_title);
                group_title.setText(sharedPreferences.getString("pin_text_" + position, pin_type_text[position]));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                super.getView(position, convertView, parent);
                View view = super.getView(position, convertView, parent);
                TextView group_title = (TextView)view.findViewById(R.id.group_title);
                group_title.setText(sharedPreferences.getString("pin_text_" + position, pin_type_text[position]));
                return view;
            }
        });
        // Preselects the stored pin type before the listener is attached.
        pin_color_spinner.setSelection(this.pin_type);
        pin_color_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // Writes the chosen position as PINNED to the row with this mission's _id; the
                // in-memory pin_type is not changed.
                ContentValues values = new ContentValues();
                values.put("PINNED", index);
                view.getContext().getContentResolver().update(DataProvider.MISSIONS_CONTENT_URI,
                        values,
                        String.format("%s=?", "_id"),
                        new String[] { String.valueOf(AbsMission.this._id) });
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        final EditText number_of = (EditText)view.findViewById(R.id.number_of);
        number_of.setText(String.format("%d", this.count));
        number_of.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count here is the TextWatcher parameter, not the field; the parsed text replaces
                // it below.
                int input_exp = count;
                // Text that is not a number, such as a cleared field, stores nothing, so the row
                // keeps the last count that parsed.
                try {
                    input_exp = Integer.parseInt(charSequence.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                // Every parsed edit writes at once, so typing 1 and then 2 issues two updates,
                // storing 1 and then 12. The JSON carries the unchanged field count, but loading
                // takes count from COUNT_MISSION anyway.
                ContentValues contentValues = new ContentValues();
                contentValues.put("FORMULA", new Gson().toJson(AbsMission.this));
                contentValues.put("COUNT_MISSION", input_exp);
                view.getContext().getContentResolver().update(DataProvider.MISSIONS_CONTENT_URI, contentValues, String.format("%s=?", "_id"), new String[] { String.valueOf(AbsMission.this._id) });
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }


    /**
     * Overlay row in which the source pet, the target pet and every detail child open the Uri in
     * their tag when tapped.
     */
    public View getClickableOverlayMissionView(final Context context) {
        View view = getOverlayMissionView(context);

        View.OnClickListener viewTagClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.v(TAG, "" + v.getTag());
                    Intent intent;
                    // Uris that MiniSkyozoraView accepts open in WebContentActivity, and others go
                    // to any ACTION_VIEW handler. A missing tag or a failed start is swallowed by
                    // the catch, so the tap does nothing.
                    if (MiniSkyozoraView.isSupportedUrl((Uri) v.getTag())) {
                        intent = new Intent(context, WebContentActivity.class);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                    }
                    intent.setData((Uri) v.getTag());
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        };

        view.findViewById(R.id.source_pet).setOnClickListener(viewTagClickListener);
        // For EvolutionMission the target_pet view sits inside the badge added by bindItemView,
        // and getBadgeView has set its tag.
        view.findViewById(R.id.target_pet).setOnClickListener(viewTagClickListener);


        /**
         * The detail row may be absent from the layout.
         */
        ViewGroup detail = ((ViewGroup)view.findViewById(R.id.detail));
        if (detail == null) {
            return view;
        }

        // For EvolutionMission these children are the material images whose tags bindItemView
        // sets.
        for (int i = 0; i < detail.getChildCount(); ++i) {
            detail.getChildAt(i).setOnClickListener(viewTagClickListener);
        }

        return view;
    }

    /**
     * Builds the badge placed in badge_view; bindItemView calls it on every bind.
     */
    public abstract View getBadgeView(Context context);

}
