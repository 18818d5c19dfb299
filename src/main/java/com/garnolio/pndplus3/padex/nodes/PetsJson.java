/*
 * Holds game pet data: pets, active skills, leader skills and awaken skills, filled either from
 * positional JSON arrays or from a database row. The outer class is the root object whose four
 * lists Gson fills; each nested deserializer reads one JSON array element by position and turns it
 * into an object. Pet.getInstance rebuilds a Pet from a Cursor, using fromString to turn the
 * stored bracketed text back into int arrays. Pet's helper methods split the pipe-joined strings
 * that the Cursor path sets.
 */
package com.garnolio.pndplus3.padex.nodes;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.garnolio.pndplus3.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class PetsJson {

    public static final String TAG = "PetsJson";

    /**
     * Filled by ActiveSkillDeserializer from array positions 0 to 4, in the order _id, name,
     * description, max, min.
     */
    public static class ActiveSkill {
        @Override
        public String toString() {
            return "ActiveSkill [name=" + name + ", description=" + description
                    + ", max=" + max + ", min=" + min + "]";
        }

        public int _id;
        public String name;
        public String description;
        public int max, min;
    }

    /**
     * Filled by PassiveSkillDeserializer from positions 0 to 2; the root object keeps these in
     * leader_skill.
     */
    public static class PassiveSkill {
        @Override
        public String toString() {
            return "PassiveSkill [name=" + name + ", description="
                    + description + "]";
        }

        public int _id;
        public String name;
        public String description;
    }

    /**
     * Filled by AwakenSkillDeserializer from positions 0 to 2; the root object keeps these in
     * kakusei.
     */
    public static class AwakenSkill {
        @Override
        public String toString() {
            return "AwakenSkill [index=" + index + ", name=" + name
                    + ", iconurl=" + iconurl + "]";
        }

        public int index;
        public String name;
        public String iconurl;
    }

    /**
     * The two fill paths set different fields: the JSON path sets active_id, passive_id, iconurl
     * and sources, while getInstance sets the skill names and texts, awaken_descr, source_descr,
     * keyword, hasThumbnail and pic_url.
     */
    public static class Pet extends TokenCompleteTextView.CloneableObj implements Serializable {
        @Override
        public String toString() {
            return "Pet [code=" + code + ", name=" + name + ", color1="
                    + color1 + ", color2=" + color2 + ", type1=" + type1
                    + ", type2=" + type2 + ", type3=" + type3 + ", cost="
                    + cost + ", rarity=" + rarity + ", pcoin=" + pcoin
                    + ", maxhp=" + maxhp + ", maxatk=" + maxatk + ", maxrec="
                    + maxrec + ", maxexp=" + maxexp + ", exptype=" + exptype
                    + ", active_id=" + active_id + ", passive_id="
                    + passive_id + ", awaken=" + Arrays.toString(awaken)
                    + ", childhood=" + childhood + ", megaevo=" + megaevo
                    + ", foods=" + Arrays.toString(foods) + ", active="
                    + active + ", passive=" + passive + ", active_descr="
                    + active_descr + ", passive_descr=" + passive_descr
                    + ", awaken_descr=" + awaken_descr + ", max_cool="
                    + max_cool + ", max_slv=" + max_slv + ", food_exp="
                    + food_exp + ", source_descr=" + source_descr
                    + ", sources=" + Arrays.toString(sources) + ", keyword="
                    + keyword + ", adhoc_mega=" + adhoc_mega + ", pic_url=" + pic_url + "]";
        }
        public String getStrCode(){
            return String.valueOf(code);
        }
        public String getChildStrCode() {
            return String.valueOf(childhood);
        }

        /**
         * Arrays.toString gives "[3, 5, 9]"; splitting on the brackets gives ["", "3, 5, 9"], and
         * element 1 split on ", " gives ["3", "5", "9"]. This needs foods to be non-null and
         * non-empty.
         */
        public String[] getStrArrayFoods() {
            return Arrays.toString(foods).split("[\\[\\]]")[1].split(", ");
        }
        /**
         * Returns null when awaken_descr was never set, for example on a Pet built by the JSON
         * path; "a|b" gives ["a", "b"].
         */
        public String[] getMegaUrls() {
            return awaken_descr != null ? awaken_descr.split("\\|") : null;
        }
        public String[] getSourceDungeonNames(){
            return source_descr != null ? source_descr.split("\\|") : null;
        }
        /**
         * Each dungeon name goes through the dungeon_name format string and the results are joined
         * with no separator of their own. The result is an empty string when there are no sources.
         */
        public String getSourceDungeonDisplayNames(Context context){
            StringBuilder sb = new StringBuilder();
            String[] src_names = getSourceDungeonNames();
            if (src_names != null) {
                for(String name: src_names) {
                    sb.append(String.format(context.getString(R.string.dungeon_name), name));
                }
            }
            return sb.toString();
        }

        //read support
        public static Pet getInstance(Cursor c) {
            // The cursor must be positioned on a row that has every column named below.
            Pet p = new Pet();
            p.code = c.getInt(c.getColumnIndex("_id"));
            p.name = c.getString(c.getColumnIndex("NAME"));
            p.color1 = c.getInt(c.getColumnIndex("COLOR1"));
            p.color2 = c.getInt(c.getColumnIndex("COLOR2"));
            p.type1 = c.getInt(c.getColumnIndex("TYPE1"));
            p.type2 = c.getInt(c.getColumnIndex("TYPE2"));
            p.type3 = c.getInt(c.getColumnIndex("TYPE3"));
            p.cost = c.getInt(c.getColumnIndex("COST"));
            p.rarity = c.getInt(c.getColumnIndex("RARITY"));
            p.pcoin = c.getInt(c.getColumnIndex("PCOIN"));
            p.maxhp = c.getInt(c.getColumnIndex("MAX_HP"));
            p.maxatk = c.getInt(c.getColumnIndex("MAX_ATK"));
            p.maxrec = c.getInt(c.getColumnIndex("MAX_RECOVER"));
            p.maxexp = c.getInt(c.getColumnIndex("MAX_EXP"));
            p.exptype = c.getInt(c.getColumnIndex("EXP_TYPE"));

            p.passive = c.getString(c.getColumnIndex("PASSIVE_SKILL_NAME"));
            p.passive_descr = c.getString(c.getColumnIndex("PASSIVE_SKILL_DESCRIPTION"));
            p.active = c.getString(c.getColumnIndex("ACTIVE_SKILL_NAME"));
            p.active_descr = c.getString(c.getColumnIndex("ACTIVE_SKILL_DESCRIPTION"));
            p.max_cool = c.getInt(c.getColumnIndex("ACTIVE_SKILL_MAX_COOL"));
            p.max_slv = c.getInt(c.getColumnIndex("ACTIVE_SKILL_MIN_COOL"));
            p.min_cool = c.getInt(c.getColumnIndex("ACTIVE_SKILL_MINIMUM_COOLDOWN"));

            // AWAKENS and FOODS hold text in Arrays.toString form, such as "[1, 2]". fromString
            // turns it back into an int array, or into null when the list is empty.
            p.awaken = fromString(c.getString(c.getColumnIndex("AWAKENS")));
            p.awaken_descr = c.getString(c.getColumnIndex("AWAKENS_DESCRIPTION"));
            p.childhood = c.getInt(c.getColumnIndex("CHILDHOOD"));
            p.megaevo = c.getInt(c.getColumnIndex("MEGAEVO"));
            p.foods = fromString(c.getString(c.getColumnIndex("FOODS")));

            // Only the stored value 1 counts as cached; any other integer gives false.
            p.hasThumbnail = c.getInt(c.getColumnIndex("THUMBNAIL_CACHED")) == 1;

            p.food_exp = c.getInt(c.getColumnIndex("FOOD_EXP"));
            p.source_descr = c.getString(c.getColumnIndex("SOURCE"));
            p.keyword = c.getString(c.getColumnIndex("TAGS"));
            p.pic_url = c.getString(c.getColumnIndex("PIC_URL"));

            return p;
        }

        /**
         * A placeholder entry with code 0, a localized name and a keyword; every other field keeps
         * its default.
         */
        public static Pet getAnyPet(Context context) {
            Pet p = new Pet();
            p.code = 0;
            p.name = context.getString(R.string.team_any_pet_name);
            p.keyword = context.getString(R.string.team_any_pet_keyword);
            return p;
        }

        public int code;
        public String name;
        public int color1;
        public int color2;
        public int type1, type2, type3;
        public int cost;
        public int rarity;
        public int pcoin;
        public int maxhp;
        public int maxatk;
        public int maxrec;
        public int maxexp;
        public int exptype;
        public int active_id;
        public int passive_id;
        public int[] awaken; // awaken code
        public String active;
        public String passive;
        public String active_descr;
        public String passive_descr;
        public String awaken_descr; // mega part urls in code, linked by |
        public int childhood;
        public int megaevo;
        public int[] foods; // prerequisite pieces
        public String iconurl;
        public int max_cool;
        public int max_slv;
        public int min_cool;
        public int food_exp;

        public String source_descr; // dungeon names linked by |
        /**
         * Set only by PetDeserializer, and stays null when the JSON array has no element 11.
         */
        public String[] sources;
        public String keyword;   // search keywords string
        /**
         * Neither fill path shown sets this, so it stays 0 unless a caller assigns it.
         */
        public int adhoc_mega = 0;
        public boolean hasThumbnail;

        public String pic_url;
    }

    /**
     * The four lists are filled by Gson through the element deserializers below, and their field
     * names match the keys of the JSON root object.
     */
    public List<ActiveSkill> skill;
    public List<PassiveSkill> leader_skill;
    public List<AwakenSkill> kakusei;
    public List<Pet> pets;

    /**
     * Maps a raw type number from JSON to the stored type value by index: raw 0 gives 7 and raw 4
     * gives 1. A raw value outside 0 to 15 throws, and PetDeserializer turns that into type 0.
     */
    static final int[] type_mapping = {7, 2, 5, 3, 1, 6, 4, 10, 12, 0, 0, 0,
            11, 9, 8, 7};

    public static class AwakenSkillDeserializer implements
            JsonDeserializer<AwakenSkill> {
        public AwakenSkill deserialize(JsonElement json, Type typeofT,
                                       JsonDeserializationContext ctx) throws JsonParseException {
            // The element must be a JSON array of the form [index, name, iconurl]; any other shape
            // makes getAsJsonArray or get throw.
            JsonArray array = json.getAsJsonArray();
            AwakenSkill kakusei = new AwakenSkill();
            kakusei.index = array.get(0).getAsInt();
            kakusei.name = array.get(1).getAsString();
            kakusei.iconurl = array.get(2).getAsString();
            return kakusei;
        }
    }

    public static class PassiveSkillDeserializer implements
            JsonDeserializer<PassiveSkill> {
        public PassiveSkill deserialize(JsonElement json, Type typeofT,
                                        JsonDeserializationContext ctx) throws JsonParseException {
            // The element is expected as [id, name, description].
            JsonArray array = json.getAsJsonArray();
            PassiveSkill leader_skill = new PassiveSkill();
            leader_skill._id = array.get(0).getAsInt();
            leader_skill.name = array.get(1).getAsString();
            leader_skill.description = array.get(2).getAsString();
            return leader_skill;
        }
    }

    public static class ActiveSkillDeserializer implements
            JsonDeserializer<ActiveSkill> {
        public ActiveSkill deserialize(JsonElement json, Type typeofT,
                                       JsonDeserializationContext ctx) throws JsonParseException {
            // The element is expected as [id, name, description, max, min], with at least five
            // entries.
            JsonArray array = json.getAsJsonArray();
            ActiveSkill skill = new ActiveSkill();
            skill._id = array.get(0).getAsInt();
            skill.name = array.get(1).getAsString();
            skill.description = array.get(2).getAsString();
            skill.max = array.get(3).getAsInt();
            skill.min = array.get(4).getAsInt();
            return skill;
        }
    }

    public static class PetDeserializer implements JsonDeserializer<Pet> {
        public Pet deserialize(JsonElement json, Type typeofT,
                               JsonDeserializationContext ctx) throws JsonParseException {
            // The pet is one positional array: 0 code, 1 name, 2 colors, 3 types, 4
            // cost/rarity/pcoin, 5 stats, 6 active id, 7 passive id, 8 awakens, 9 evolution
            // formula, 10 icon, 11 optional sources.
            JsonArray array = json.getAsJsonArray();
            Pet pet = new Pet();

            pet.code = array.get(0).getAsInt();
            pet.name = array.get(1).getAsString();
            // Raw colors are shifted up by one, so a raw 0 is stored as 1.
            pet.color1 = array.get(2).getAsJsonArray().get(0).getAsInt() + 1;
            pet.color2 = array.get(2).getAsJsonArray().get(1).getAsInt() + 1;
            // Each type slot is read on its own, so a missing slot, a null entry or an
            // out-of-range index sets only that slot to 0. For example, raw types [4] give type1 =
            // 1, type2 = 0 and type3 = 0.
            try {
                pet.type1 = type_mapping[array.get(3).getAsJsonArray().get(0)
                        .getAsInt()];
            } catch (Exception e) {
                pet.type1 = 0;
            }

            try {
                pet.type2 = type_mapping[array.get(3).getAsJsonArray().get(1)
                        .getAsInt()];
            } catch (Exception e) {
                pet.type2 = 0;
            }
            try {
                pet.type3 = type_mapping[array.get(3).getAsJsonArray().get(2)
                        .getAsInt()];
            } catch (Exception e) {
                pet.type3 = 0;
            }
            // Element 4 is [cost, rarity, pcoin].
            pet.cost = array.get(4).getAsJsonArray().get(0).getAsInt();
            pet.rarity = array.get(4).getAsJsonArray().get(1).getAsInt();
            pet.pcoin = array.get(4).getAsJsonArray().get(2).getAsInt();

            // Element 5 is [max hp, max atk, max recover, max exp, exp type].
            pet.maxhp = array.get(5).getAsJsonArray().get(0).getAsInt();
            pet.maxatk = array.get(5).getAsJsonArray().get(1).getAsInt();
            pet.maxrec = array.get(5).getAsJsonArray().get(2).getAsInt();
            pet.maxexp = array.get(5).getAsJsonArray().get(3).getAsInt();
            pet.exptype = array.get(5).getAsJsonArray().get(4).getAsInt();

            pet.active_id = array.get(6).getAsInt();
            pet.passive_id = array.get(7).getAsInt();
            // All awaken codes are copied, whatever their count, including none.
            JsonArray awaken = array.get(8).getAsJsonArray();
            pet.awaken = new int[awaken.size()];
            for (int i = 0; i < awaken.size(); ++i) {
                pet.awaken[i] = awaken.get(i).getAsInt();
            }
            // The formula needs at least seven entries: childhood, then five food codes, then
            // megaevo. foods therefore always has length 5.
            JsonArray formula = array.get(9).getAsJsonArray();
            pet.childhood = formula.get(0).getAsInt();
            pet.foods = new int[5];
            for (int i = 0; i < 5; ++i) {
                pet.foods[i] = formula.get(i + 1).getAsInt();
            }
            pet.megaevo = formula.get(6).getAsInt();

            pet.iconurl = array.get(10).getAsString();

            // Gson's JsonArray.get throws IndexOutOfBoundsException when element 11 is absent, so
            // catching it leaves sources null.
            try {
                JsonArray source_dungeons = array.get(11).getAsJsonArray();
                pet.sources = new String[source_dungeons.size()];
                for (int i = 0; i < source_dungeons.size(); ++i) {
                    pet.sources[i] = source_dungeons.get(i).getAsString();
                }
            } catch (IndexOutOfBoundsException ex) {
                // source list is optional
            }
            return pet;
        }
    }
    /**
     * Reverses the Arrays.toString form: it strips the brackets and splits on ", ". For example,
     * "[3, 7]" gives {3, 7}, while "[]" or blank text gives null. Any entry that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    private static int[] fromString(String str)
    {
        int[] result;
        if (str.replace("[", "").replace("]","").trim().equals(""))
            result = null;
        else {
            String[] loaded = str.replace("[", "").replace("]", "").split(", ");
            result = new int[loaded.length];
            for (int i = 0; i < result.length; ++i) {
                result[i] = Integer.parseInt(loaded[i]);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The list values print through each element's own toString.
        return "PetsJson [skill=" + skill + ", leader_skill=" + leader_skill
                + ", kakusei=" + kakusei + ", pets=" + pets + "]";
    }
}
