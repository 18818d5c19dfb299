/*
 * Shows one pet as a card built from the local pets content provider, then adds images and links
 * fetched over the network. onViewCreated starts CardLoadTask, whose call() runs off the main
 * thread: it formats the text, builds a colour gradient and creates unattached views (same-skill
 * pets, evolution roadmap and steps, pets that use this pet as food, source dungeons) into a
 * PetCard. Its onSuccess runs on the main thread, writes the PetCard into the injected views, and
 * hides each section whose list came back empty. If the full picture fails to load, BigPicLoadTask
 * scrapes the pet's web page for an image URL, saves it to the provider and shows it.
 */
package com.garnolio.pndplus3.padex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garnolio.pndplus3.BaseFragment;
import com.garnolio.pndplus3.PuzzleAlarmDBApp;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.VolleySingleton;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.clawer.nodes.EventSchedule;
import com.garnolio.pndplus3.miniskyozora.WebContentActivity;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.garnolio.pndplus3.mission.nodes.EvolutionMission;
import com.garnolio.pndplus3.padex.nodes.PetsJson;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

public class PetOfflineFragment extends BaseFragment {
    final protected static String TAG = "PetOfflineFragment";
    PetsJson.Pet pet = null;
    /**
     * Hex colours indexed by pet.color1 and pet.color2; CardLoadTask.call parses the two chosen
     * entries into the header gradient.
     */
    String[] colorEnumToValue = {"", "#8C2D1B", "#136188", "#0A501E", "#7F7530", "#5B2A62"};
    final double cropTopProportion = 0.18;
    final double cropBottomProportion = 0.10;
    final double cropSideProportion = 0.08;
    final double factorOfLittlePetSize = 0.1;

    /**
     * Type icons indexed by pet.type1, type2 and type3; onSuccess only indexes with values above
     * 0, so entry 0 is never read there.
     */
    Integer[] types = {
        R.drawable.id_mix,
        R.drawable.id_dragon,
        R.drawable.id_balance,
        R.drawable.id_recover,
        R.drawable.id_attack,
        R.drawable.id_fat,
        R.drawable.id_god,
        R.drawable.id_evolve,
        R.drawable.id_metal,
        R.drawable.id_special,
        R.drawable.id_evil,
        R.drawable.id_awake,
        R.drawable.id_machine
    };

    /**
     * The pet is kept in a field, which onViewCreated and both tasks read, and in the arguments,
     * from which onCreate restores it when the system recreates the fragment.
     */
    public static PetOfflineFragment newInstance(PetsJson.Pet pet) {
        PetOfflineFragment myFragment = new PetOfflineFragment();
        myFragment.pet = pet;
        Bundle args = new Bundle();
        args.putSerializable("pet", pet);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to come from newInstance, the only shown code that sets the
        // arguments.
        pet = (PetsJson.Pet) getArguments().getSerializable("pet");
    }

    @Override
    public void onRefreshStarted(View view) {

    }

    @Override
    public int getSubNavigationDropDownArrayResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pets_offline_viewer, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The task builds the card in the background and fills this view from its onSuccess.
        new CardLoadTask(getContext(), pet).execute();
        // Loads an ad into the fragment's view; onDestroyView unloads it from the same view.
        PuzzleAlarmDBApp.getInstance().loadAdForMoney(getView());

        pet_on_skyozora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webIntent = new Intent(getContext(), WebContentActivity.class);
                // Opens the pet's web page in the in-app web activity, keyed by the pet code.
                webIntent.setData(Uri.parse("http://pad.skyozora.com/pets/" + pet.code));
                getContext().startActivity(webIntent);            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PuzzleAlarmDBApp.getInstance().unloadAd(getView());
    }

    /**
     * Builds a PetCard in call() and applies it to the fragment's views in onSuccess. The provider
     * queries and view creation happen in call(), and no created view is attached there. The pet
     * is passed in rather than read from the fragment field.
     */
    public class CardLoadTask extends RoboAsyncTask<PetCard> {
        PetsJson.Pet pet = null;
        public CardLoadTask(Context context, PetsJson.Pet pet) {
            super(context);
            this.pet = pet;
        }

        @Override
        public PetCard call() throws Exception {
            PetCard card = new PetCard();
            Resources resources = getContext().getResources();
            // Meta text fills the injected pet_card_meta format with code, rarity and cost, in
            // that order.
            card.pet_meta_text = String.format(pet_card_meta, pet.code, pet.rarity, pet.cost);
            card.pet_cost_text = String.format("$%d", pet.cost);
            // Groups thousands, e.g. pcoin 1234567 becomes "1,234,567".
            card.pet_coin_text = new DecimalFormat("#,###").format(pet.pcoin);

            int[] colors = new int[2];
            colors[0] = Color.parseColor(colorEnumToValue[pet.color1]);
            // A color2 below 1 repeats color1, so the gradient becomes a single solid colour; e.g.
            // color1 2 and color2 0 both use index 2.
            colors[1] = Color.parseColor(colorEnumToValue[pet.color2 < 1 ? pet.color1 : pet.color2]);
            card.card_background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            card.card_background.setBounds(0, 0, 0, 0);

            // 15sp in pixels, passed to the image parser so inline images in the HTML descriptions
            // are sized to the text.
            int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics());

            // A missing description shows "N/A" rather than passing null to Html.fromHtml.
            card.active_description = Html.fromHtml((pet.active_descr != null) ? pet.active_descr : "N/A", new PetGalleryFragment.URLImageParser(fontSize, getContext()), null);
            card.passive_description = Html.fromHtml((pet.passive_descr != null) ? pet.passive_descr : "N/A", new PetGalleryFragment.URLImageParser(fontSize, getContext()), null);

            // fill up mega evo icons
            String[] megas = pet.getMegaUrls();
            // Each mega URL is stored as the tag of an empty ImageView; onSuccess loads the image
            // from that tag with Picasso.
            if (megas != null && getContext() != null) {
                for (String url: megas) {
                    ImageView iv = new ImageView(getContext());
                    iv.setTag(url);
                    card.listOfAwakenItems.add(iv);
                }
            } else {
                // Views are changed on the main thread only; call() runs on a worker thread.
                pet_megas.post(new Runnable() {
                    @Override
                    public void run() {
                        pet_megas.setVisibility(View.GONE);
                    }
                });
            }
            card.pet_total_exp_text = String.format(pet_total_exp, new DecimalFormat("#,###").format(pet.maxexp));
            // Uses floating-point division to avoid integer truncation. For example, maxexp equal
            // to exptype gives floor(98 * 1 + 1) = 99, and maxexp 0 gives 1.
            int max_level = (int) Math.floor(98 * Math.pow((double) pet.maxexp / pet.exptype, 0.4) + 1);
            card.pet_max_level_text = String.format(pet_max_level, max_level);
            // Thumbnail size and padding, for the same-skill, roadmap and as-food thumbnails.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, resources.getDisplayMetrics());
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
            if (pet.active != null) {
                // fill up pets_share_same_active_skill
                Cursor active_pets = getContext().getContentResolver()
                        .query(DataProvider.PETS_CONTENT_URI,
                                null,
                                String.format("%s=?", "ACTIVE_SKILL_NAME"),
                                new String[]{pet.active},
                                "_id");
                // This local Vector hides the fragment's GridLayout field of the same name within
                // call().
                Vector<PetsJson.Pet> pets_share_same_active_skill = null;
                if (active_pets.getCount() > 0) {
                    pets_share_same_active_skill = new Vector<>();
                    while (active_pets.moveToNext()) {
                        pets_share_same_active_skill.add(PetsJson.Pet.getInstance(active_pets));
                    }
                }
                active_pets.close();

                // The section is filled only when at least one other pet shares the skill and
                // fewer than 50 do in total. The pet itself is skipped by comparing codes. The list
                // stays null when no stored pet has the skill (any more).
                if (pets_share_same_active_skill != null && pets_share_same_active_skill.size() > 1 && pets_share_same_active_skill.size() < 50) {
                    for (PetsJson.Pet p : pets_share_same_active_skill) {
                        if (p.code != pet.code) {
                            card.listOfPetImageViewsOfSameSkill.add(getThumbnailView(p.code, px, padding));
                        }
                    }
                }
            }

            // find root node
            PetsJson.Pet child = pet;
            // Walks back through childhood links until a pet with childhood 0 is found. Each step
            // looks up the row whose _id is the previous pet's childhood code. For example,
            // starting at C with C.childhood = B and B.childhood = A, the walk ends at A.
            while (child.childhood != 0) {
                Cursor child_cursor = getContext().getContentResolver()
                        .query(DataProvider.PETS_CONTENT_URI,
                                null,
                                String.format("%s=?", "_id"),
                                new String[]{ String.valueOf(child.childhood) },
                                "_id");
                child_cursor.moveToFirst();
                child = PetsJson.Pet.getInstance(child_cursor);
                child_cursor.close();
            }
            Log.v(TAG, "child="+child);

            // This local Vector hides the fragment's pet_evolution LinearLayout; it holds the
            // chain from the root forwards.
            Vector<PetsJson.Pet> pet_evolution = new Vector<>();
            pet_evolution.add(child);

            card.listOfRoadmap.add(getThumbnailView(child.code, px, padding));
            // construct pet_evolution
            boolean variation = false;
            boolean endpoint = false;
            // Repeatedly loads the pets whose CHILDHOOD is the last pet in the chain. It stops
            // when there are none, or after adding every member of a branch with more than one
            // pet. For example, A→B→{C,D} gives the roadmap A, arrow, B, arrow, C, D and the chain
            // [A, B, C, D].
            while (!endpoint && !variation) {
                Cursor next_gen = getContext().getContentResolver()
                        .query(DataProvider.PETS_CONTENT_URI,
                                null,
                                String.format("%s=?", "CHILDHOOD"),
                                new String[]{ String.valueOf(pet_evolution.lastElement().code) },
                                "_id");
                // The number of next forms decides the case: zero ends the chain, exactly one
                // extends it and loops again, and two or more are all added before the loop stops.
                switch (next_gen.getCount()) {
                    case 0:
                        endpoint = true;
                        break;
                    case 1:
                        ImageView arrow = new ImageView(getContext());
                        arrow.setImageResource(R.drawable.right_white_arrow);
                        arrow.setMinimumWidth(px / 3);
                        card.listOfRoadmap.add(arrow);

                        next_gen.moveToFirst();
                        PetsJson.Pet p = PetsJson.Pet.getInstance(next_gen);
                        pet_evolution.add(p);
                        card.listOfRoadmap.add(getThumbnailView(p.code, px, padding));
                        break;
                    default:
                        arrow = new ImageView(getContext());
                        arrow.setImageResource(R.drawable.right_white_arrow);
                        arrow.setMinimumWidth(px / 3);
                        card.listOfRoadmap.add(arrow);

                        // The cursor starts before its first row, so moveToNext visits every
                        // branch row here.
                        while (next_gen.moveToNext()) {
                            p = PetsJson.Pet.getInstance(next_gen);
                            pet_evolution.add(p);
                            card.listOfRoadmap.add(getThumbnailView(p.code, px, padding));
                        }
                        variation = true;
                        break;
                }
                next_gen.close();
            }

            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, resources.getDisplayMetrics());
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());

            // Evolution steps are built only when the chain has more than the root; onSuccess
            // hides the roadmap and steps sections when no step was built.
            if (pet_evolution.size() > 1) {
                // feed into listOfSpinnerItems
                for (PetsJson.Pet pet : pet_evolution) {
                    if (pet.childhood != 0) {
                        // Step kind 1 is used when megaevo is 0 and 2 otherwise, together with the
                        // pre-evolution code, the food codes and the result code.
                        EvolutionMission mission = new EvolutionMission(
                            (pet.megaevo == 0) ? 1 : 2,
                            pet.getChildStrCode(),
                            pet.getStrArrayFoods(),
                            pet.getStrCode());

                        View spinner_view = mission.getClickableOverlayMissionView(getContext());
                        // Hides three overlay parts of the mission view so only the badge remains.
                        spinner_view.findViewById(R.id.pin_indicator).setVisibility(View.GONE);
                        spinner_view.findViewById(R.id.number_of_tv).setVisibility(View.GONE);
                        spinner_view.findViewById(R.id.source_bottom_overlay).setVisibility(View.GONE);
                        // Shrinks the badge to 36dp square with a 2dp left gap, so steps sit
                        // tightly side by side.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        params.leftMargin = margin;
                        spinner_view.findViewById(R.id.pet_badge_root).setLayoutParams(params);
                        card.listOfSpinnerItems.add(spinner_view);
                    }
                }
            }

            // find pets that use this pet as evolution material
            Cursor as_food = getContext().getContentResolver()
                    .query(DataProvider.PETS_CONTENT_URI,
                            null,
                            String.format("%s LIKE ? or %s LIKE ? or %s LIKE ?",
                                    "FOODS",
                                    "FOODS",
                                    "FOODS"),
                            new String[]{"[" + pet.code + ",%", "% " + pet.code + ",%", "% " + pet.code + "]"},
                            null);

            // This local Vector hides the GridLayout field of the same name.
            Vector<PetsJson.Pet> pets_as_food = null;
            if (as_food.getCount() > 0) {
                pets_as_food = new Vector<>();
                while (as_food.moveToNext()) {
                    pets_as_food.add(PetsJson.Pet.getInstance(as_food));
                }
            }
            as_food.close();
            // Records pre-evolution codes already shown, so several pets that evolve from the same
            // base appear once.
            HashSet<Integer> appeared = new HashSet<>();
            if (pets_as_food != null && pets_as_food.size() > 0) {
                for (PetsJson.Pet p : pets_as_food) {
                    if (! appeared.contains(p.childhood)) {
                        Log.v(TAG, "p="+p);
                        appeared.add(p.childhood);
                        // The thumbnail shows the pre-evolution code (childhood) of the pet that
                        // uses this pet as food, not that pet's own code.
                        card.listOfPetAsFood.add(getThumbnailView(p.childhood, px, padding));
                    }
                }
            }

            // Source dungeons are built only for a non-blank source description; otherwise the
            // list stays empty and onSuccess hides the section.
            if (pet.source_descr != null && ! pet.source_descr.trim().equals("")) {
                // append source dungeon views
                String[] source_dungeons = pet.getSourceDungeonNames();

                int sz = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, resources.getDisplayMetrics());
                for (String dungeon: source_dungeons) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_source_dungeon, null);
                    ((TextView)view.findViewById(R.id.event_title)).setText(dungeon);
                    // The stage page URI is stored in the tag, and the click listener reads it
                    // back from the clicked view.
                    view.setTag(Uri.parse(String.format("http://pad.skyozora.com/stage/%s", dungeon)));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // Supported URLs open in the in-app web activity; any other URL goes
                            // to an ACTION_VIEW intent for the system to handle.
                            if (MiniSkyozoraView.isSupportedUrl((Uri) v.getTag())) {
                               intent = new Intent(getActivity(), WebContentActivity.class);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW);
                            }
                            intent.setData((Uri)v.getTag());
                            startSlientActivity(intent);
                        }
                    });
                    // Looks up a schedule row with the dungeon's name and the hidden-dungeon type,
                    // to borrow its icon.
                    Cursor dungeon_detail = getContentResolver()
                            .query(DataProvider.SCHEDULES_CONTENT_URI,
                                null,
                                String.format("%s=? and %s=%d",
                                        "NAME",
                                        "TYPE",
                                        DataProvider.ScheduleTable.TYPE_HIDDEN_DUNGEON),
                                new String[]{dungeon},
                                null);
                    // With a matching row, the icon loads through Volley; without one, the item
                    // only has a default image resource.
                    if (dungeon_detail.getCount() > 0 && dungeon_detail.moveToFirst()) {
                        ((NetworkImageView) view.findViewById(R.id.event_thumbnail)).setImageUrl(
                                EventSchedule.createInstance(dungeon_detail).eventIconUrl,
                                VolleySingleton.getInstance(getActivity()).getImageLoader());
                    } else {
                        ((NetworkImageView) view.findViewById(R.id.event_thumbnail)).setDefaultImageResId(R.drawable.ic_launcher);
                    }
                    dungeon_detail.close();

                    // Fixes each dungeon item at 140dp wide inside the source grid.
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    params.width = sz;
                    view.setLayoutParams(params);
                    card.listOfPetSourceDungeon.add(view);
                }
            }
            return card;
        }

        /**
         * Builds a clickable pet thumbnail. It has a minimum size, right and bottom padding, and
         * an image read from the provider URI for the code. The code is also stored as the tag,
         * and the click handler reads it back to open that pet's page in PetsViewer.
         */
        private ImageView getThumbnailView(final int code, int size_px, int padding_px) {
            ImageView pet_image_view = new ImageView(getContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            pet_image_view.setLayoutParams(params);
            pet_image_view.setMinimumWidth(size_px);
            pet_image_view.setMinimumHeight(size_px);
            pet_image_view.setPadding(0, 0, padding_px, padding_px);
            pet_image_view.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI, String.valueOf(code)));
            pet_image_view.setTag(code);
            pet_image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = new Intent(getContext(), PetsViewer.class);
                    webIntent.setData(Uri.parse("http://pad.skyozora.com/pets/" + v.getTag()));
                    getContext().startActivity(webIntent);
                }
            });
            return pet_image_view;
        }

        @Override
        protected void onSuccess(final PetCard card) throws Exception {
            super.onSuccess(card);
            Log.v(TAG, "onLoadFinished pet="+pet.code + " card="+card);

            Resources r = getResources();
            pet_meta.setText(card.pet_meta_text);
            pet_cost.setText(card.pet_cost_text);
            pet_coin.setText(card.pet_coin_text);

            // Border by rarity: 3 star, 4 silver, 5 to 8 gold, any other value black.
            switch (pet.rarity) {
                case 3:
                    pet_border.setBackgroundResource(R.drawable.bg_pet_card_star_border);
                    break;
                case 4:
                    pet_border.setBackgroundResource(R.drawable.bg_pet_card_silver_border);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    pet_border.setBackgroundResource(R.drawable.bg_pet_card_gold_border);
                    break;
                default:
                    pet_border.setBackgroundResource(R.drawable.bg_pet_card_black_border);
                    break;
            }

            // A type of 0 or less hides that icon slot; otherwise it indexes the types array.
            if (pet.type1 > 0) {
                pet_type1.setImageResource(types[pet.type1]);
                pet_type1.setVisibility(View.VISIBLE);
            } else {
                pet_type1.setVisibility(View.GONE);
            }
            if (pet.type2 > 0) {
                pet_type2.setImageResource(types[pet.type2]);
                pet_type2.setVisibility(View.VISIBLE);
            } else {
                pet_type2.setVisibility(View.GONE);
            }
            if (pet.type3 > 0) {
                pet_type3.setImageResource(types[pet.type3]);
                pet_type3.setVisibility(View.VISIBLE);
            } else {
                pet_type3.setVisibility(View.GONE);
            }

            // Prefers a stored pic_url; otherwise builds the default picture URL from the pet
            // code.
            String picture_url;
            if (pet.pic_url != null) {
                picture_url = pet.pic_url;
            } else {
                picture_url = String.format("http://pad.skyozora.com/images/pets_pic/%d.jpg", pet.code);
            }
            pet_full_image.setImageUrl(picture_url,
                VolleySingleton.getInstance(getActivity()).getImageLoader());
            // Requests the same URL again through the shared image loader. A failure leads to
            // BigPicLoadTask; a delivered bitmap is set directly.
            VolleySingleton.getInstance(getContext()).getImageLoader().get(picture_url, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Starts the scrape only while the fragment still has a context.
                    if (getContext() != null) {
                        new BigPicLoadTask(getContext(), pet).execute();
                    }
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    // The listener can be called with a null bitmap, so only a real bitmap
                    // replaces the image.
                    if (imageContainer.getBitmap() != null) {
                        pet_full_image.setImageBitmap(imageContainer.getBitmap());
                    }
                }
            });

            // setBackground exists only from API 16; on older platforms the call throws
            // NoSuchMethodError and the deprecated method is used instead.
            try {
                pet_color.setBackground(card.card_background);
            }catch (NoSuchMethodError err) {
                // backward compatibility
                pet_color.setBackgroundDrawable(card.card_background);
            }
            pet_icon.setImageURI(Uri.withAppendedPath(DataProvider.PETS_CONTENT_URI,
            pet.getStrCode()));
            pet_name.setText(pet.name.trim());
            // The nickname view keeps its layout text when the pet has no keyword.
            if (pet.keyword != null) {
                pet_nick_name.setText(pet.keyword.trim());
            }
            int awaken_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, r.getDisplayMetrics());
            int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());

            // Mega icons get 2dp right padding and an 18sp-derived height, with the spacing added
            // to the width so the icon area stays square. An empty list hides the row.
            if (card.listOfAwakenItems.size() > 0) {
                for (View awaken: card.listOfAwakenItems) {
                    awaken.setPadding(0, 0, spacing, 0);
                    // Only non-empty URL tags are loaded; other icon views are added blank.
                    if (awaken.getTag() != null && ! ((String)awaken.getTag()).equals("")) {
                        Picasso.with(getContext()).load((String)awaken.getTag()).into((ImageView)awaken);
                    }
                    pet_megas.addView(awaken, new LinearLayout.LayoutParams(awaken_size + spacing, awaken_size));
                }
            } else {
                pet_megas.setVisibility(View.GONE);
            }

            pet_active_skill_name.setText( (pet.active != null) ? pet.active : "N/A" );
            // A max cooldown of 0 shows "-"; otherwise it fills the string with max cooldown, min
            // cooldown and max skill level.
            pet_skill_cooldown.setText( (pet.max_cool == 0) ? "-" :
                String.format(getString(R.string.pet_card_cooldown), pet.max_cool, pet.min_cool, pet.max_slv));
            pet_active_skill_description.setText(card.active_description);
            pet_passive_skill_name.setText( (pet.passive != null) ? pet.passive : "N/A" );
            pet_passive_skill_description.setText(card.passive_description);

            pet_total_exp_tv.setText(card.pet_total_exp_text);
            pet_max_level_tv.setText(card.pet_max_level_text);

            pet_max_hp.setText(String.valueOf(pet.maxhp));
            pet_max_atk.setText(String.valueOf(pet.maxatk));
            pet_max_rec.setText(String.valueOf(pet.maxrec));

            // Adds fixed amounts to each max stat: 990 to HP, 495 to ATK and 297 to REC.
            pet_297_hp.setText(String.valueOf(pet.maxhp + 990));
            pet_297_atk.setText(String.valueOf(pet.maxatk + 495));
            pet_297_rec.setText(String.valueOf(pet.maxrec + 297));

            // The row with these boosted stats is hidden when maxexp is 0.
            if (pet.maxexp == 0) {
                pet_297_stat.setVisibility(View.GONE);
            } else {
                pet_297_stat.setVisibility(View.VISIBLE);
            }

            if (card.listOfPetImageViewsOfSameSkill.size() > 0) {
                for (View imageView : card.listOfPetImageViewsOfSameSkill) {
                    // addView throws IllegalStateException for a child that already has a parent,
                    // so the view is detached first; the three loops below do the same.
                    if (imageView.getParent() != null) {
                        ((ViewGroup)imageView.getParent()).removeView(imageView);
                    }
                    pets_share_same_active_skill.addView(imageView);
                }
            } else {
                pets_share_same_active_skill_section.setVisibility(View.GONE);
            }

            // Roadmap and steps are shown together and depend only on the step list; a single-pet
            // chain hides both sections.
            if (card.listOfSpinnerItems.size() > 0) {
                for (View view: card.listOfRoadmap) {
                    pet_roadmap.addView(view);
                }

                for (View spinnerItemView: card.listOfSpinnerItems) {
                    if (spinnerItemView.getParent() != null) {
                        ((ViewGroup) spinnerItemView.getParent()).removeView(spinnerItemView);
                    }
                    pet_evolution.addView(spinnerItemView);
                }
            } else {
                pet_evolution_section.setVisibility(View.GONE);
                pet_formula_section.setVisibility(View.GONE);
            }

            if (card.listOfPetAsFood.size() > 0) {
                for (View imageView : card.listOfPetAsFood) {
                    if (imageView.getParent() != null) {
                        ((ViewGroup)imageView.getParent()).removeView(imageView);
                    }
                    pets_as_food.addView(imageView);
                }
            } else {
                pets_as_food_section.setVisibility(View.GONE);
            }

            if (card.listOfPetSourceDungeon.size() > 0) {
                for (View dungeonView : card.listOfPetSourceDungeon) {
                    if (dungeonView.getParent() != null) {
                        ((ViewGroup) dungeonView.getParent()).removeView(dungeonView);
                    }
                    pet_source.addView(dungeonView);
                }
            } else {
                pet_source_section.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the pet's web page, picks an image URL from it, and saves that URL on the pet and in
     * the provider row.
     */
    public class BigPicLoadTask extends RoboAsyncTask<String> {
        PetsJson.Pet pet = null;

        public BigPicLoadTask(Context context, PetsJson.Pet pet) {
            super(context);
            this.pet = pet;
        }

        @Override
        public String call() throws Exception {
            Document doc = Jsoup.connect("http://pad.skyozora.com/pets/" + pet.code).get();

            String picUrl = null;
            // Takes the first img whose src contains "pets_pic/<code>_"; the break stops after one
            // match.
            Elements imgs = doc.select(String.format("img[src*=pets_pic/%d_]", pet.code));
            for (Element img: imgs) {
                Log.v(TAG, "img: " + img.attr("src"));
                picUrl = img.attr("src");
                break;
            }
            // If no picture matched, falls back to the first "pets_icon/<code>_" image; if that
            // fails too, the result stays null.
            if (picUrl == null) {
                imgs = doc.select(String.format("img[src*=pets_icon/%d_]", pet.code));
                for (Element img: imgs) {
                    Log.v(TAG, "img: " + img.attr("src"));
                    picUrl = img.attr("src");
                    break;
                }
            }
            return picUrl;
        }

        @Override
        protected void onSuccess(String s) throws Exception {
            super.onSuccess(s);

            // Writes PIC_URL to the provider row whose _id is the pet code, so a later card load
            // uses this URL directly.
            ContentValues values = new ContentValues();
            values.put("PIC_URL", s);
            // Also sets the URL on this task's pet object, so code holding the same object sees it
            // without reloading.
            pet.pic_url = s;
            getContext().getContentResolver().update(
                    DataProvider.PETS_CONTENT_URI,
                    values,
                    String.format("%s = ?", "_id"),
                    new String[]{ String.valueOf(pet.code) });

            pet_full_image.setImageUrl(s,
                VolleySingleton.getInstance(getActivity()).getImageLoader());
        }
    }

    /**
     * Format strings filled by CardLoadTask.call for the meta, total-exp and max-level lines.
     */
    @InjectResource(R.string.pet_card_meta) String pet_card_meta;
    @InjectResource(R.string.pet_total_exp) String pet_total_exp;
    @InjectResource(R.string.pet_max_level) String pet_max_level;

    /**
     * Views injected from the inflated layout; onSuccess writes into them, and each *_section
     * container is hidden when its list is empty.
     */
    @InjectView(R.id.pet_border) FrameLayout pet_border;
    @InjectView(R.id.pet_meta) TextView pet_meta;
    @InjectView(R.id.pet_cost) TextView pet_cost;
    @InjectView(R.id.pet_coin) TextView pet_coin;

    @InjectView(R.id.pet_color) LinearLayout pet_color;
    @InjectView(R.id.pet_icon) ImageView pet_icon;
    @InjectView(R.id.pet_name) TextView pet_name;
    @InjectView(R.id.pet_nick_name) TextView pet_nick_name;
    @InjectView(R.id.pet_type1) ImageView pet_type1;
    @InjectView(R.id.pet_type2) ImageView pet_type2;
    @InjectView(R.id.pet_type3) ImageView pet_type3;

    @InjectView(R.id.pet_full_image) NetworkImageView pet_full_image;

    @InjectView(R.id.pet_megas) LinearLayout pet_megas;

    @InjectView(R.id.pet_active_skill_name) TextView pet_active_skill_name;
    @InjectView(R.id.pet_skill_cooldown) TextView pet_skill_cooldown;
    @InjectView(R.id.pet_active_skill_description) TextView pet_active_skill_description;
    @InjectView(R.id.pet_passive_skill_name) TextView pet_passive_skill_name;
    @InjectView(R.id.pet_passive_skill_description) TextView pet_passive_skill_description;

    @InjectView(R.id.pet_total_exp) TextView pet_total_exp_tv;
    @InjectView(R.id.pet_max_level) TextView pet_max_level_tv;

    @InjectView(R.id.pet_max_hp) TextView pet_max_hp;
    @InjectView(R.id.pet_max_atk) TextView pet_max_atk;
    @InjectView(R.id.pet_max_rec) TextView pet_max_rec;

    @InjectView(R.id.pet_297_hp) TextView pet_297_hp;
    @InjectView(R.id.pet_297_atk) TextView pet_297_atk;
    @InjectView(R.id.pet_297_rec) TextView pet_297_rec;

    @InjectView(R.id.pets_share_same_active_skill_section) LinearLayout pets_share_same_active_skill_section;
    @InjectView(R.id.pets_share_same_active_skill) GridLayout pets_share_same_active_skill;

    @InjectView(R.id.pet_evolution_section) LinearLayout pet_evolution_section;
    @InjectView(R.id.pet_evolution) LinearLayout pet_evolution;
    @InjectView(R.id.pet_formula_section) LinearLayout pet_formula_section;
    @InjectView(R.id.pet_roadmap) LinearLayout pet_roadmap;

    @InjectView(R.id.pets_as_food_section) LinearLayout pets_as_food_section;
    @InjectView(R.id.pets_as_food) GridLayout pets_as_food;

    @InjectView(R.id.pet_source_section) LinearLayout pet_source_section;
    @InjectView(R.id.pet_source) GridLayout pet_source;

    @InjectView(R.id.pet_on_skyozora) Button pet_on_skyozora;
    @InjectView(R.id.pet_297_stat) TableRow pet_297_stat;

    /**
     * Carries everything call() prepares off the main thread into onSuccess. The lists start
     * empty, and a list that stays empty tells onSuccess to hide its section.
     */
    public static class PetCard {
        String pet_meta_text;
        String pet_cost_text;
        String pet_coin_text;
        GradientDrawable card_background;
        Spanned active_description;
        Spanned passive_description;
        String pet_total_exp_text;
        String pet_max_level_text;

        Vector<View> listOfAwakenItems = new Vector<>();
        Vector<View> listOfPetImageViewsOfSameSkill = new Vector<>();
        Vector<View> listOfPetAsFood = new Vector<>();
        Vector<View> listOfSpinnerItems = new Vector<>();
        Vector<View> listOfRoadmap = new Vector<>();
        Vector<View> listOfPetSourceDungeon = new Vector<>();
    }
}
