/*
 * Evolution-style mission made of a base pet, up to five material pets and a target pet; type
 * chooses the title text and the badge layout. It extends the base bindings to fill the detail
 * row's material images, both in spinner and overlay rows and in the detail view, and it supplies
 * a badge showing the target pet. Gson builds it through the no-argument constructor when a row is
 * loaded.
 */
package com.garnolio.pndplus3.mission.nodes;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

/**
 * Describe an evolution mission
 */
public class EvolutionMission extends AbsMission {

    /**
     * Material pet codes read by position into the first five detail children; a null entry hides
     * its slot. When not null, the array needs at least five entries.
     */
    public String[]                     materials = null;
    public String                       target_pet = null;

    /**
     * Used by Gson when parsing FORMULA.
     */
    public EvolutionMission(){}
    public EvolutionMission(int type, String pet, String[] materials, String target_pet) {
        this.type = type;
        this.pet = pet;
        this.materials = materials;
        this.target_pet = target_pet;
    }

    @Override
    public String getTitle(Context context) {
        // type indexes the title array directly, so it must be a valid position in it.
        return context.getResources().getStringArray(R.array.skyozora_formula_shown_in_mission)[this.type];
    }

    @Override
    public void bindItemView(View convertView) {
        super.bindItemView(convertView);

        LinearLayout detail = (LinearLayout)convertView.findViewById(R.id.detail);
        if (detail == null)
            return;

        // Exactly five slots are bound, so the detail row needs five ImageView children. With
        // materials {a, null, c, d, e}, slots 0, 2, 3 and 4 show and slot 1 is hidden while still
        // taking its space, since INVISIBLE keeps layout.
        for (int i = 0; i < 5; ++i) {
            ImageView material_niv = (ImageView) detail.getChildAt(i);
            if (materials == null || materials[i] == null) {
                material_niv.setVisibility(View.INVISIBLE);
                continue;
            }
            material_niv.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, materials[i]));
            material_niv.setTag(Uri.parse(String.format("http://pad.skyozora.com/pets/%s", materials[i])));
            material_niv.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void bindDetailView(View convertView) {
        // The base call first sets each child's visibility through getViewVisibility, and then the
        // materials are bound here.
        super.bindDetailView(convertView);

        LinearLayout detail = (LinearLayout)convertView.findViewById(R.id.detail);
        if (detail == null)
            return;

        for (int i = 0; i < 5; ++i) {
            ImageView material_niv = (ImageView) detail.getChildAt(i);
            if (materials == null || materials[i] == null) {
                material_niv.setVisibility(View.INVISIBLE);
                continue;
            }
            material_niv.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, materials[i]));
            material_niv.setTag(Uri.parse(String.format("http://pad.skyozora.com/pets/%s", materials[i])));
            material_niv.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public View getBadgeView(Context context) {
        LayoutInflater mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int badge_layout = R.layout.badge_evolution_mission;
        // Devolve and evolve3 types get their own badge layouts; any other type uses the evolution
        // layout.
        if (type == DataProvider.MissionsTable.TYPE_DEVOLVE) {
            badge_layout = R.layout.badge_devolution_mission;
        } else if (type == DataProvider.MissionsTable.TYPE_EVOLVE3) {
            badge_layout = R.layout.badge_megalize_mission;
        }
        RelativeLayout mission_item = (RelativeLayout) mLayoutInflater.inflate(badge_layout, null);
        // The badge layout must contain a target_pet ImageView; its tag is what the overlay click
        // handler opens.
        ImageView target_pet = (ImageView)mission_item.findViewById(R.id.target_pet);
        target_pet.setTag(Uri.parse(String.format("http://pad.skyozora.com/pets/%s", this.target_pet)));
        target_pet.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, this.target_pet));
        return mission_item;
    }


    @Override
    public int getSpinnerItemLayoutId() {
        return R.layout.spinner_evolution_mission_item_view;
    }

    @Override
    int getViewVisibility(View view) {
        // Shows evolution_detail and children with no id; hides every other child.
        return (view.getId() == R.id.evolution_detail || view.getId() == View.NO_ID) ? View.VISIBLE: View.GONE;
    }
}
