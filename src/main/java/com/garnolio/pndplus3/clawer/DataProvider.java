package com.garnolio.pndplus3.clawer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.garnolio.pndplus3.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import roboguice.content.RoboContentProvider;

/**
 * Every CRUD method reads mOpenHelper, so they all depend on onCreate having run first, which the
 * platform does before any other call reaches a provider.
 */
public class DataProvider extends RoboContentProvider{

	private static final String TAG = "DataProvider";
	
    private static final String DBNAME = "pndplusdatabase";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade with the old number when this is higher. A new column therefore needs both an
     * entry in its SQL_CREATE_MAIN and an onUpgrade block guarded by oldVersion below the new
     * value.
     */
    public static final int VERSION = 32;

    private static final String SCHEDULES_BASE_PATH = "schedules";
    private static final String CATSHEETS_BASE_PATH = "catsheets";
    private static final String PETS_BASE_PATH = "pets";
    private static final String RULERS_BASE_PATH = "rulers";
    private static final String MISSIONS_BASE_PATH = "missions";
    private static final String TEAMS_BASE_PATH = "teams";
    private static final String STRATEGIES_BASE_PATH = "strategies";
    
    private static final String AUTHORITY = "com.garnolio.pndplus3";

    
    /**
     * Schedule Table
     */
    public static final class ScheduleTable {
        /**
         * Rows hold timed entries; every constant below is either a column name used in SQL or an
         * integer value stored in one of those columns.
         */
        public static final String TABLENAME = "SCHEDULES";

        /**
         * ステータス
         */
        public static final String COLUMN_STATUS = "STATUS";
        /**
         * Integer values stored in the STATUS column; the schema gives it no default, so a row
         * inserted without it reads NULL.
         */
        public static final int STATUS_ACTIVE = 1;
        public static final int STATUS_SUSPENDED = 2;

        /**
         * 未読確認
         */
        public static final String COLUMN_UNREAD = "UNREAD";       
        /**
         * Values stored in UNREAD: 0, 1 or 2, as named here; no default is declared for the column
         * either.
         */
        public static final int UNREAD_YES = 0;
        public static final int UNREAD_NO = 1;
        public static final int UNREAD_READING = 2;


        /**
         * CursorAdapter and related Android classes require a column named exactly "_id", which is
         * why every table here uses that name for its INTEGER PRIMARY KEY.
         */
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_TIME = "TIME";
        public static final String COLUMN_END = "END_TIME";
        public static final String COLUMN_THUMBNAIL = "THUMBNAIL";
        public static final String COLUMN_MODIFIER = "MODIFIER";
        /**
         * Values stored in MODIFIER: 1 or 2.
         */
        public static final int MODIFIER_15X = 1;
        public static final int MODIFIER_20X = 2;
        public static final String COLUMN_REMARK = "REMARK";
        public static final String COLUMN_URI	= "URI";
        public static final String COLUMN_TYPE	= "TYPE";
        /**
         * Values stored in TYPE, from -1 up to 9. onUpgrade refers to one of them only as the
         * literal 8, which is TYPE_HIDDEN_DUNGEON.
         */
        public static final int TYPE_DRAW_UP = 0;
        public static final int TYPE_METAL_DRAGON = 1;
        public static final int TYPE_MAGIC_STONE = 2;
        public static final int TYPE_GOD = 3; 
        public static final int TYPE_BONUS = 4; 
        public static final int TYPE_SPECIAL_DUNGEON = 5; 
        public static final int TYPE_NORMAL_DUNGEON = 6;
        public static final int TYPE_DUMMY = -1;
        public static final int TYPE_SKILL_DUNGEON = 7;
        public static final int TYPE_HIDDEN_DUNGEON = 8; // 隠れ神クエストぽいの
        public static final int TYPE_HIDDEN_GOD_DUNGEON = 9; //隠れ神ドラゴンぽいの
        
        /**
         * Both of these columns are declared TEXT in SQL_CREATE_MAIN, whatever their names
         * suggest.
         */
        public static final String COLUMN_GROUP = "GROUP_ID"; 
        public static final String COLUMN_COLOR = "COLOR_ID";
        public static final String COLUMN_NOTIFIED = "NOTIFIED";
        public static final int NOTIFIED_YES = 1;
        public static final int NOTIFIED_NO = 0;
        /**
         * Values stored in ALARM: 0, 1 or 2.
         */
        public static final String COLUMN_ALARM = "ALARM";
        public static final int ALARM_ON = 1;
        public static final int ALARM_SCREEN = 2;
        public static final int ALARM_OFF = 0;
        
        public static final String COLUMN_HIDDEN_CATEGORY = "HIDDEN_CATEGORY";

        /**
         * Both reserve columns default to -1, in SQL_CREATE_MAIN and in the ALTER statements of
         * onUpgrade alike, so a row inserted without them reads -1 on a fresh database and on an
         * upgraded one.
         */
        public static final String COLUMN_RESERVE_NORMAL_AS = "RESERVE_NORMAL_AS";
        public static final String COLUMN_RESERVE_BONUS_AS = "RESERVE_BONUS_AS";
        public static final String COLUMN_SOURCE = "SOURCE";        
        /**
         * Executed only by DataBaseHelper.onCreate when no database file exists; older files get
         * their columns through onUpgrade instead.
         */
        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_TIME + " INTEGER, "
                    + COLUMN_END + " INTEGER, "
                    + COLUMN_THUMBNAIL + " TEXT, "
                    + COLUMN_MODIFIER + " INTEGER, "
                    + COLUMN_REMARK + " TEXT, "
                    + COLUMN_URI + " TEXT, "
                    + COLUMN_GROUP + " TEXT, "
                    + COLUMN_COLOR + " TEXT, "
                    + COLUMN_ALARM + " INTEGER, "
                    + COLUMN_RESERVE_NORMAL_AS + " INTEGER DEFAULT -1, "
                    + COLUMN_RESERVE_BONUS_AS + " INTEGER DEFAULT -1, "
                    + COLUMN_TYPE + " INTEGER, " 
                    + COLUMN_HIDDEN_CATEGORY + " TEXT, " 
                    + COLUMN_STATUS + " INTEGER, "
                    + COLUMN_UNREAD + " INTEGER, "
                    + COLUMN_NOTIFIED + " INTEGER, "
                    + COLUMN_SOURCE + " TEXT)";
    }
    public static final Uri SCHEDULES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SCHEDULES_BASE_PATH);
	/**
	 * ContentResolver.CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", so getType returns
	 * "vnd.android.cursor.dir/schedules" for the schedules URI.
	 */
	public static final String SCHEDULES_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/schedules";
    
    
    /**
     * Catsheet Table
     */
    public static final class CatSheetTable {
        /**
         * Table of sheets keyed by _id.
         */
        public static final String TABLENAME = "CATSHEETS";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_DUNGEON = "DUNGEON";
        public static final String COLUMN_DIFFICULTY = "DIFFICULTY";
        public static final String COLUMN_THUMBNAIL = "THUMBNAIL";
        /**
         * The Java constant is named CREATE but the SQL column is called TIME.
         */
        public static final String COLUMN_CREATE = "TIME";
        /**
         * Declared REAL, the only floating-point column in this table.
         */
        public static final String COLUMN_SCROLL = "SCROLL";
        public static final String COLUMN_CURRENT = "CURRENT";

        public static final String COLUMN_STATUS = "STATUS";
        public static final int STATUS_ACTIVE = 1;
        public static final int STATUS_SUSPENDED = 2;
        
        public static final String COLUMN_SOURCE = "SOURCE";

        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_DUNGEON + " TEXT, "
                    + COLUMN_DIFFICULTY + " TEXT, "
                    + COLUMN_THUMBNAIL + " TEXT, "
                    + COLUMN_CREATE + " INTEGER, "
                    + COLUMN_SCROLL + " REAL, "
                    + COLUMN_CURRENT + " INTEGER, "
                    + COLUMN_STATUS + " INTEGER, "
                    + COLUMN_SOURCE + " TEXT)";
    }
    public static final Uri CATSHEETS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CATSHEETS_BASE_PATH);
	public static final String CATSHEETS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/catsheets";
	

    /**
     * Pets Table
     */
    public static final class PetsTable {
        /**
         * Table of pet records. Its constants map Java names to SQL column names; a few of those
         * pairs differ, so queries must always go through the constants.
         */
        public static final String TABLENAME = "PETS";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "NAME";
        public static final String COLUMN_COLOR1 = "COLOR1";
        public static final String COLUMN_COLOR2 = "COLOR2";
        public static final String COLUMN_TYPE1 = "TYPE1";
        public static final String COLUMN_TYPE2 = "TYPE2";
        public static final String COLUMN_TYPE3 = "TYPE3";
        public static final String COLUMN_COST = "COST";
        public static final String COLUMN_RARITY = "RARITY";
        public static final String COLUMN_PCOIN = "PCOIN";
        public static final String COLUMN_MAX_HP = "MAX_HP";
        public static final String COLUMN_MAX_ATK = "MAX_ATK";
        public static final String COLUMN_MAX_RECOVER = "MAX_RECOVER";  
        public static final String COLUMN_MAX_EXP = "MAX_EXP";
        public static final String COLUMN_EXP_TYPE = "EXP_TYPE";
        public static final String COLUMN_PASSIVE_SKILL_NAME = "PASSIVE_SKILL_NAME"; 
        public static final String COLUMN_PASSIVE_SKILL_DESCRIPTION = "PASSIVE_SKILL_DESCRIPTION";
        public static final String COLUMN_ACTIVE_SKILL_NAME = "ACTIVE_SKILL_NAME"; 
        public static final String COLUMN_ACTIVE_SKILL_DESCRIPTION = "ACTIVE_SKILL_DESCRIPTION";
        public static final String COLUMN_ACTIVE_SKILL_MAX_COOL = "ACTIVE_SKILL_MAX_COOL";
        /**
         * This constant holds the column name "ACTIVE_SKILL_MIN_COOL", and the next one holds
         * "ACTIVE_SKILL_MINIMUM_COOLDOWN". SQL sees only these string values.
         */
        public static final String COLUMN_ACTIVE_SKILL_MAX_SLV = "ACTIVE_SKILL_MIN_COOL";
        public static final String COLUMN_ACTIVE_SKILL_MIN_COOL = "ACTIVE_SKILL_MINIMUM_COOLDOWN";
        public static final String COLUMN_AWAKENS   = "AWAKENS"; 
        public static final String COLUMN_AWAKENS_DESCRIPTION = "AWAKENS_DESCRIPTION";
        public static final String COLUMN_CHILDHOOD = "CHILDHOOD"; 
        public static final String COLUMN_MEGAEVO   = "MEGAEVO";
        public static final String COLUMN_FOODS    = "FOODS";
        public static final String COLUMN_TAGS  = "TAGS";
        public static final String COLUMN_FOOD_EXP  = "FOOD_EXP";
        /**
         * importFromCSV parses exactly these two columns as integers; every other CSV cell is
         * imported as a string.
         */
        public static final String COLUMN_LAST_ADHOC_ACCESS_TIME = "LAST_ADHOC_ACCESS_TIME";
        public static final String COLUMN_LAST_ADHOC_PICK_TIME = "LAST_ADHOC_PICK_TIME";
        public static final String COLUMN_SOURCE = "SOURCE";
        /**
         * Defaults to 0, both here and in the ALTER run for versions below 32.
         */
        public static final String COLUMN_THUMBNAIL_CACHED = "THUMBNAIL_CACHED";

        public static final String COLUMN_PIC_URL = "PIC_URL";

        /**
         * Ordinals follow declaration order: R is 0 and D is 4.
         */
        public enum Color {
            R, B, G, Y, D
        };

        /**
         * onUpgrade also runs this statement after dropping PETS for any database older than 24,
         * so the recreated table already contains every column listed here.
         */
        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_COLOR1 + " INTEGER, "
                    + COLUMN_COLOR2 + " INTEGER, "
                    + COLUMN_TYPE1 + " INTEGER, "
                    + COLUMN_TYPE2 + " INTEGER, "
                    + COLUMN_TYPE3 + " INTEGER, "
                    + COLUMN_COST + " INTEGER, "
                    + COLUMN_RARITY + " INTEGER, "
                    + COLUMN_PCOIN + " INTEGER, "
                    + COLUMN_MAX_HP + " INTEGER, "
                    + COLUMN_MAX_ATK + " INTEGER, "
                    + COLUMN_MAX_RECOVER + " INTEGER, "
                    + COLUMN_MAX_EXP + " INTEGER, "
                    + COLUMN_EXP_TYPE + " INTEGER, "
                    + COLUMN_PASSIVE_SKILL_NAME + " TEXT, " 
                    + COLUMN_PASSIVE_SKILL_DESCRIPTION + " TEXT, "
                    + COLUMN_ACTIVE_SKILL_NAME + " TEXT, "
                    + COLUMN_ACTIVE_SKILL_DESCRIPTION + " TEXT, "
                    + COLUMN_ACTIVE_SKILL_MAX_COOL + " INTEGER, "
                    + COLUMN_ACTIVE_SKILL_MAX_SLV + " INTEGER, "
                    + COLUMN_ACTIVE_SKILL_MIN_COOL + " INTEGER, "
                    + COLUMN_AWAKENS + " TEXT, "
                    + COLUMN_AWAKENS_DESCRIPTION + " TEXT, "
                    + COLUMN_CHILDHOOD + " INTEGER, "
                    + COLUMN_MEGAEVO + " INTEGER, "
                    + COLUMN_FOODS + " TEXT, "
                    + COLUMN_TAGS + " TEXT, "
                    + COLUMN_FOOD_EXP + " INTEGER, "
                    + COLUMN_LAST_ADHOC_ACCESS_TIME + " INTEGER, "
                    + COLUMN_LAST_ADHOC_PICK_TIME + " INTEGER, "
                    + COLUMN_SOURCE + " TEXT, "
                    + COLUMN_THUMBNAIL_CACHED + " INTEGER DEFAULT 0, "
                    + COLUMN_PIC_URL + " TEXT"
                    + ")";

    }

    public static final Uri PETS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PETS_BASE_PATH);
	public static final String PETS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/pets";
	
	
    /**
     * Rulers Table
     */
    public static final class RulersTable {
        /**
         * Table of rulers, each with a title, a markers string and three margins.
         */
        public static final String TABLENAME = "RULERS";

        public static final String COLUMN_ID = "_id";
 
        public static final String COLUMN_TITLE = "TITLE";
        public static final String COLUMN_MARKERS = "MARKERS";
        public static final String COLUMN_MARGIN_TOP = "MARGIN_TOP"; 
        public static final String COLUMN_MARGIN_LEFT = "MARGIN_LEFT"; 
        public static final String COLUMN_MARGIN_RIGHT = "MARGIN_RIGHT";

        public static final String COLUMN_STATUS = "STATUS";
        /**
         * Values stored in the STATUS column: 1 or 2.
         */
        public static final int STATUS_VISIBLE = 1;
        public static final int STATUS_GONE= 2;
        
        public static final String COLUMN_THEME = "THEME";
                
        public static final String COLUMN_LAST_MODIFY_TIME = "LAST_MODIFY_TIME";
        

        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_TITLE + " TEXT, "
                    + COLUMN_MARKERS + " TEXT, "
                    + COLUMN_MARGIN_TOP + " INTEGER, "
                    + COLUMN_MARGIN_LEFT + " INTEGER, "
                    + COLUMN_MARGIN_RIGHT + " INTEGER, "
                    + COLUMN_STATUS + " INTEGER, "
                    + COLUMN_THEME + " INTEGER, "
                    + COLUMN_LAST_MODIFY_TIME + " INTEGER)";
    }
    
	public static final Uri RULERS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + RULERS_BASE_PATH);
	public static final String RULERS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/rulers";
	
	/**
     * Missions Table
     */
    public static final class MissionsTable {
        /**
         * Table of missions tied to a pet code.
         */
        public static final String TABLENAME = "MISSIONS";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_PET_CODE = "PET_CODE";
        public static final String COLUMN_TYPE = "MISSION_TYPE";
        public static final String COLUMN_FORMULA = "FORMULA";
        public static final String COLUMN_ORDER = "LIST_ORDER";
        /**
         * Stored as TEXT, unlike the INTEGER time columns of the other tables.
         */
        public static final String COLUMN_CREATE = "CREATE_TIME";
        public static final String COLUMN_PINNED = "PINNED";
        public static final String COLUMN_COUNT = "COUNT_MISSION";

        /**
         * Values stored in MISSION_TYPE, from 0 to 4.
         */
        public static final int TYPE_EVOLVE1 = 0;
        public static final int TYPE_EVOLVE2 = 1;
        public static final int TYPE_EVOLVE3 = 2;
        public static final int TYPE_DEVOLVE = 3;
        public static final int TYPE_GROWTH = 4;
        
        /**
         * Six drawable resource ids in a fixed order, so any lookup of a drawable by array index
         * depends on that order staying the same.
         */
        public static final Integer[] pin_types = {
        	R.drawable.circle_fire_mini, 
        	R.drawable.circle_water_mini, 
        	R.drawable.circle_wood_mini, 
        	R.drawable.circle_light_mini, 
        	R.drawable.circle_dark_mini, 
        	R.drawable.circle_null_mini 
        };

        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_PET_CODE + " INTEGER, "
                    + COLUMN_TYPE + " INTEGER, "
                    + COLUMN_FORMULA + " TEXT, "
                    + COLUMN_ORDER + " INTEGER, "
                    + COLUMN_CREATE + " TEXT, "
                    + COLUMN_PINNED + " INTEGER, "
                    + COLUMN_COUNT + " INTEGER)";

    }

    public static final Uri MISSIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MISSIONS_BASE_PATH);
	public static final String MISSIONS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/missions";

	
    /**
     * Teams Table
     */
    public static final class TeamsTable {
        /**
         * Table of teams; created by onCreate on fresh installs and by onUpgrade for databases
         * older than 16.
         */
        public static final String TABLENAME = "TEAMS";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_TITLE = "TITLE";
        public static final String COLUMN_MEMBERS = "MEMBERS";
        public static final String COLUMN_DUNGEON = "DUNGEON";
        public static final String COLUMN_DIFFICULTY = "DIFFICULTY";
        public static final String COLUMN_DUNGEON_URL = "DUNGEON_URL";
        public static final String COLUMN_STONE = "STONE"; 
        public static final String COLUMN_HP = "HP"; 
        public static final String COLUMN_RECOVER = "RECOVER"; 
        public static final String COLUMN_AS_DEFAULT = "AS_DEFAULT";  
        public static final String COLUMN_STATUS = "STATUS";
        
        /**
         * Declared as boxed Integer values, 0 and 1, which ContentValues.put accepts directly.
         */
        public static final Integer STATUS_PERM = 0;
        public static final Integer STATUS_IMPORT = 1;

        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + COLUMN_TITLE + " TEXT, "
                    + COLUMN_MEMBERS + " TEXT, "
                    + COLUMN_DUNGEON + " TEXT, "
                    + COLUMN_DIFFICULTY + " TEXT, "
                    + COLUMN_DUNGEON_URL + " TEXT, "
                    + COLUMN_STONE + " INTEGER, "
                    + COLUMN_HP + " INTEGER, "
                    + COLUMN_RECOVER + " INTEGER, "
                    + COLUMN_AS_DEFAULT + " INTEGER, "
                    + COLUMN_STATUS + " INTEGER)";
    }

    public static final Uri TEAMS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TEAMS_BASE_PATH);
	public static final String TEAMS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/teams";

	
    /**
     * Strategies Table
     */
    public static final class StrategiesTable {
        public static final String TABLENAME = "STRATEGIES";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_TEAM_ID = "TEAM_ID";
        public static final String COLUMN_ROW_ID = "ROW_ID";
        public static final String COLUMN_CONTENT = "CONTENT";

        /**
         * Besides the constants of this class, the table also has a TITLE column that no constant
         * names.
         */
        private static final String SQL_CREATE_MAIN =
            "CREATE TABLE " + TABLENAME + " ( "
                    + COLUMN_ID + " INTEGER PRIMARY KEY, "
                    + "TITLE TEXT, "
                    + COLUMN_TEAM_ID + " INTEGER, "
                    + COLUMN_ROW_ID + " INTEGER, "
                    + COLUMN_CONTENT + " TEXT)";
    }

    public static final Uri STRATEGIES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + STRATEGIES_BASE_PATH);
	public static final String STRATEGIES_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/strategies";
	
    /**
     * Codes returned by sURIMatcher.match and switched on by the CRUD methods; they only need to
     * be distinct from each other and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int SCHEDULES = 10;
    private static final int CATSHEETS = 20;
    private static final int PETS = 30;
    private static final int RULERS = 40;
    private static final int MISSIONS = 70;
    private static final int TEAMS = 50;
    private static final int STRATEGIES = 60;
    private static final int PET_THUMBNAIL = 31;

    /**
     * Only the bare base paths are registered, and pets/<code> for its thumbnail's type. Any other
     * URI with an id appended, such as the one insert returns, does not match, and delete, query,
     * update and getType throw IllegalArgumentException for it.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, SCHEDULES_BASE_PATH, SCHEDULES);
        sURIMatcher.addURI(AUTHORITY, CATSHEETS_BASE_PATH, CATSHEETS);
        sURIMatcher.addURI(AUTHORITY, PETS_BASE_PATH, PETS);
        sURIMatcher.addURI(AUTHORITY, RULERS_BASE_PATH, RULERS);
        sURIMatcher.addURI(AUTHORITY, TEAMS_BASE_PATH, TEAMS);
        sURIMatcher.addURI(AUTHORITY, STRATEGIES_BASE_PATH, STRATEGIES);
        sURIMatcher.addURI(AUTHORITY, MISSIONS_BASE_PATH, MISSIONS);
        // "#" matches one all-digit segment, so pets/12 yields PET_THUMBNAIL while pets/abc yields
        // NO_MATCH. The URI that insert returns for a pet row, pets/<id>, also matches this code.
        sURIMatcher.addURI(AUTHORITY, PETS_BASE_PATH + "/#", PET_THUMBNAIL);
    }
    
    
    /**
     * Only constructs the helper. SQLiteOpenHelper does not open the file until
     * getWritableDatabase is called, so creating or upgrading the database happens on the first
     * CRUD call, not here.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DataBaseHelper(getContext());
        return true;
    }

    /**
     * A null selection deletes every row of the chosen table. The return value is the count
     * SQLiteDatabase.delete reports.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        // The database is opened before the URI is checked, so an unknown URI can still trigger
        // database creation or upgrade before the exception below is thrown.
        SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
        int rowsDeleted = 0;
        
        switch(uriType) {
        case SCHEDULES:
            rowsDeleted = sqlDB.delete(ScheduleTable.TABLENAME, selection, selectionArgs);
            break;
            
        case CATSHEETS:
            rowsDeleted = sqlDB.delete(CatSheetTable.TABLENAME, selection, selectionArgs);
            break;

        case PETS:
            rowsDeleted = sqlDB.delete(PetsTable.TABLENAME, selection, selectionArgs);
            break;
            
        case RULERS:
            rowsDeleted = sqlDB.delete(RulersTable.TABLENAME, selection, selectionArgs);
            break;
            
        case TEAMS:
            rowsDeleted = sqlDB.delete(TeamsTable.TABLENAME, selection, selectionArgs);
            break;
        
        case STRATEGIES:
            rowsDeleted = sqlDB.delete(StrategiesTable.TABLENAME, selection, selectionArgs);
            break;
        case MISSIONS:
            rowsDeleted = sqlDB.delete(MissionsTable.TABLENAME, selection, selectionArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        int uriType = sURIMatcher.match(uri);
        // Every case assigns this value and the default throws, so null is never returned.
        String contentType = null;
        switch(uriType) {
        case SCHEDULES:
        	contentType = SCHEDULES_CONTENT_TYPE;
        	break;
        	
        case CATSHEETS:
        	contentType = CATSHEETS_CONTENT_TYPE;
        	break;
        	
        case PETS:
        	contentType = PETS_CONTENT_TYPE;
        	break;
        	
        case RULERS:
        	contentType = RULERS_CONTENT_TYPE;
        	break;
        	
        case TEAMS:
        	contentType = TEAMS_CONTENT_TYPE;
        	break;
        	
        case STRATEGIES:
        	contentType = STRATEGIES_CONTENT_TYPE;
        	break;
        	
        case MISSIONS:
        	contentType = MISSIONS_CONTENT_TYPE;
        	break;

        case PET_THUMBNAIL:
        	// ImageView.setImageURI opens the thumbnail as "image/*", which asks for the type first.
        	contentType = "image/png";
        	break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
        long id = 0;
        Uri rtnUri = null;
        switch(uriType) {
        case SCHEDULES:
            id = sqlDB.insert(ScheduleTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(SCHEDULES_CONTENT_URI, "" + id);
            break;
            
        case CATSHEETS:
            id = sqlDB.insert(CatSheetTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(CATSHEETS_CONTENT_URI, "" + id);
            break;
            
        case PETS:
            id = sqlDB.insert(PetsTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(PETS_CONTENT_URI, "" + id);
            break;

        case RULERS:
            id = sqlDB.insert(RulersTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(RULERS_CONTENT_URI, "" + id);
            break;
            
        case TEAMS:
            id = sqlDB.insert(TeamsTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(TEAMS_CONTENT_URI, "" + id);
            break;
        
        case STRATEGIES:
            id = sqlDB.insert(StrategiesTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(STRATEGIES_CONTENT_URI, "" + id);
            break;
        
            
        case MISSIONS:
            id = sqlDB.insert(MissionsTable.TABLENAME, null, values);
            rtnUri = Uri.withAppendedPath(MISSIONS_CONTENT_URI, "" + id);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return rtnUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int uriType = sURIMatcher.match(uri);
        // Reads also go through getWritableDatabase, the same handle the other methods use.
        SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        
        switch(uriType) {
        case SCHEDULES:
            cursor = sqlDB.query(false, ScheduleTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;
            
        case CATSHEETS:
            cursor = sqlDB.query(false, CatSheetTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;
            
        case PETS:
            cursor = sqlDB.query(false, PetsTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;

        case RULERS:
            cursor = sqlDB.query(false, RulersTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;
            
        case TEAMS:
            cursor = sqlDB.query(false, TeamsTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;
            
        case STRATEGIES:
            cursor = sqlDB.query(false, StrategiesTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;
            
        case MISSIONS:
            cursor = sqlDB.query(false, MissionsTable.TABLENAME, projection, selection,
                    selectionArgs, null, null, sortOrder, null);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mOpenHelper.getWritableDatabase();
        int updatedItems = 0;
        
        switch(uriType) {
        case SCHEDULES:
            updatedItems = sqlDB.update(ScheduleTable.TABLENAME, values, selection, selectionArgs);
            break;

        case CATSHEETS:
            updatedItems = sqlDB.update(CatSheetTable.TABLENAME, values, selection, selectionArgs);
            break;
            
        case PETS:
            updatedItems = sqlDB.update(PetsTable.TABLENAME, values, selection, selectionArgs);
            break;

        case RULERS:
            updatedItems = sqlDB.update(RulersTable.TABLENAME, values, selection, selectionArgs);
            break;

        case TEAMS:
            updatedItems = sqlDB.update(TeamsTable.TABLENAME, values, selection, selectionArgs);
            break;
            
        case STRATEGIES:
            updatedItems = sqlDB.update(StrategiesTable.TABLENAME, values, selection, selectionArgs);
            break;
            
        case MISSIONS:
            updatedItems = sqlDB.update(MissionsTable.TABLENAME, values, selection, selectionArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return updatedItems;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File dir = getContext().getFilesDir();
        List<String> segments = uri.getPathSegments();
        File file = new File(dir, String.format("%s-%s-s.png", 
                segments.get(0), segments.get(1)) );
        // getPathSegments returns decoded segments, so an encoded separator can end up inside the
        // file name. Comparing canonical paths rejects any name that resolves outside the files
        // directory.
        if (!isInsideDirectory(dir, file)) {
            throw new FileNotFoundException("Invalid file URI: " + uri);
        }
        ParcelFileDescriptor pfd = null;
        // Any mode string containing "w", such as "w", "rw" or "wt", takes this branch, and the
        // file is then opened read-write.
        if (mode.contains("w")) {
            if (!file.exists()) {
                try {
                    // A failed create is only printed. ParcelFileDescriptor.open without
                    // MODE_CREATE then throws FileNotFoundException for the missing file.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } else {
            // In read mode a missing file gives a null descriptor instead of an exception.
            pfd = file.exists() ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) : null;
        }
        return pfd;
    }

    /**
     * Canonicalising resolves "." and ".." parts and symbolic links, so the prefix test compares
     * real locations. An IOException counts as outside, and openFile then refuses the file.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling from passing: with base "/data/files",
            // "/data/files2/x" would start with it, but it does not start with "/data/files/".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
	/**
	 * Created in onCreate and shared by every CRUD method; all calls on this provider instance use
	 * this one helper and its database.
	 */
	private DataBaseHelper mOpenHelper;

    /**
     * nested class to help creating or opening our database
     * @see android.database.sqlite.SQLiteOpenHelper
     */
    public static final class DataBaseHelper extends SQLiteOpenHelper {
    	
    	Context mContext;
        /**
         * The null argument selects the default cursor factory; DBNAME and VERSION decide the file
         * name and the target schema version.
         */
        public DataBaseHelper(Context context) {
            super(context, DBNAME, null, VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ScheduleTable.SQL_CREATE_MAIN);
            db.execSQL(CatSheetTable.SQL_CREATE_MAIN);
            db.execSQL(PetsTable.SQL_CREATE_MAIN);
            db.execSQL(RulersTable.SQL_CREATE_MAIN);
            db.execSQL(MissionsTable.SQL_CREATE_MAIN);
            db.execSQL(TeamsTable.SQL_CREATE_MAIN);
            db.execSQL(StrategiesTable.SQL_CREATE_MAIN);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
        	if(oldVersion<15) {
        		try {     
        			// Inside one try the statements stop at the first failure: if TYPE1 already
        			// exists, TYPE2, COLOR1, COLOR2, COST and RARITY are not added by this block.
        			db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
        					PetsTable.COLUMN_TYPE1 + " INTEGER");       
        			db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
        					PetsTable.COLUMN_TYPE2 + " INTEGER");       
        			db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
        					PetsTable.COLUMN_COLOR1 + " INTEGER");    
        			db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
        					PetsTable.COLUMN_COLOR2 + " INTEGER");  
        			db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
        					PetsTable.COLUMN_COST + " INTEGER");
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_RARITY + " INTEGER");  
                } catch (SQLiteException e) {
                	e.printStackTrace();
                }
        	}
        	
        	if(oldVersion<16) {
        		try {     
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_LAST_ADHOC_PICK_TIME + " INTEGER");
                    // The teams and strategies tables are created after the pets ALTER, so they
                    // are not created if that ALTER throws.
                    db.execSQL(TeamsTable.SQL_CREATE_MAIN);
                    db.execSQL(StrategiesTable.SQL_CREATE_MAIN);
        		} catch (SQLiteException e) {
                	e.printStackTrace();
                }
        	}
        	
        	if(oldVersion<17) {
        		try {    
                    db.execSQL("ALTER TABLE " + TeamsTable.TABLENAME + " ADD COLUMN " +
                            TeamsTable.COLUMN_STATUS + " INTEGER");  
        		} catch (SQLiteException e) {
                	e.printStackTrace();
                }
        	}
        	
        	if(oldVersion<18) {
        		try {           
                    // The missions table is created first; if it already exists, the exception
                    // also skips adding SOURCE to PETS.
                    db.execSQL(MissionsTable.SQL_CREATE_MAIN);  
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_SOURCE + " TEXT"); 
        		} catch (SQLiteException e) {
                	e.printStackTrace();
                }
        	}

        	if(oldVersion<19) {
        		try {           
                    db.execSQL("ALTER TABLE " + MissionsTable.TABLENAME + " ADD COLUMN " +
                    		MissionsTable.COLUMN_COUNT + " INTEGER"); 
        		} catch (SQLiteException e) {
                	e.printStackTrace();
                }
        	}
        	
        	if(oldVersion<20) {
        		try {           
                    // The column added here is THUMBNAIL_CACHE, a literal that no PetsTable
                    // constant holds; THUMBNAIL_CACHED is a different column, added for versions
                    // below 32.
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                    		"THUMBNAIL_CACHE" + " TEXT"); 
        		} catch (SQLiteException e) {
                	e.printStackTrace();
                }
        	}

        	if(oldVersion<21){
        		try{
        			// DEFAULT_ALARM is used only as a literal here; ScheduleTable has no constant
        			// for it.
        			db.execSQL("ALTER TABLE " + ScheduleTable.TABLENAME + " ADD COLUMN " +
        					"DEFAULT_ALARM" + " INTEGER DEFAULT 1");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}

        	// The four blocks guarded by oldVersion below 22 run in order, each in its own try.
        	// This one replaces DEFAULT_ALARM with a column that defaults to -1, then the next
        	// block drops DEFAULT_ALARM again. ALTER TABLE DROP COLUMN requires SQLite 3.35 or
        	// later; where it is not supported, the statement throws and the catch skips the rest
        	// of that block.
        	if(oldVersion<22){
        		try{
        			db.execSQL("ALTER TABLE " + ScheduleTable.TABLENAME + " DROP COLUMN " +
        					"DEFAULT_ALARM");
                    db.execSQL("ALTER TABLE " + ScheduleTable.TABLENAME + " ADD COLUMN " +
                            "DEFAULT_ALARM" + " INTEGER DEFAULT -1");
        			// Type 8 is ScheduleTable.TYPE_HIDDEN_DUNGEON.
        			db.execSQL("UPDATE "+ScheduleTable.TABLENAME+" SET "+"DEFAULT_ALARM"+"=-1 WHERE "+
        					ScheduleTable.COLUMN_TYPE+"=8");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}
        	
        	if(oldVersion<22){
        		try{
        			db.execSQL("ALTER TABLE " + ScheduleTable.TABLENAME + " DROP COLUMN " +
        					"DEFAULT_ALARM");
        			Log.v(TAG, "ALTER TABLE " + ScheduleTable.TABLENAME + " DROP COLUMN " +
        					"DEFAULT_ALARM");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}
        	
        	if(oldVersion<22){
        		try{
                    // Each reserve column gets its own block, so if one column already exists the
                    // other is still added.
                    db.execSQL("ALTER TABLE " + ScheduleTable.TABLENAME + " ADD COLUMN " +
                            ScheduleTable.COLUMN_RESERVE_NORMAL_AS + " INTEGER DEFAULT -1");
                    Log.v(TAG, "ALTER TABLE " + ScheduleTable.TABLENAME + " ADD COLUMN " +
                            ScheduleTable.COLUMN_RESERVE_NORMAL_AS + " INTEGER DEFAULT -1");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}

        	if(oldVersion<22){
        		try{
                    db.execSQL("ALTER TABLE " + ScheduleTable.TABLENAME + " ADD COLUMN " +
                            ScheduleTable.COLUMN_RESERVE_BONUS_AS + " INTEGER DEFAULT -1");
                    Log.v(TAG, "ALTER TABLE " + ScheduleTable.TABLENAME + " ADD COLUMN " +
                            ScheduleTable.COLUMN_RESERVE_BONUS_AS + " INTEGER DEFAULT -1");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}

        	// Every existing pet row is lost here. Because the new table is built from the full
        	// SQL_CREATE_MAIN, on a file older than 24 the later pet ALTERs (below 25, 28, 31 and
        	// 32) fail as duplicate columns; for example, a version 20 file logs an exception from
        	// the PIC_URL block.
        	if(oldVersion<24){
        		try{
                			db.execSQL("DROP TABLE " +
        					PetsTable.TABLENAME);
                            db.execSQL(PetsTable.SQL_CREATE_MAIN);
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}

        	if(oldVersion<25){
        		try{
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_PIC_URL + " TEXT");
                    Log.v(TAG, "ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_PIC_URL + " TEXT");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}

        	if(oldVersion<28){
        		try{
                    // TYPE3 is added before PCOIN, so if TYPE3 already exists PCOIN is skipped,
                    // and the log lines run only after both statements succeed.
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_TYPE3 + " INTEGER DEFAULT -1");
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                                PetsTable.COLUMN_PCOIN + " INTEGER DEFAULT 0");
                    Log.v(TAG, "ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_TYPE3 + " INTEGER DEFAULT -1");
                    Log.v(TAG, "ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                                PetsTable.COLUMN_PCOIN + " INTEGER DEFAULT 0");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}

        	if(oldVersion<31){
        		try{
                    // The SQL column added is ACTIVE_SKILL_MINIMUM_COOLDOWN, with default 99. The
                    // fresh-install schema declares it with no default, so a row inserted without
                    // it reads 99 on an upgraded database and NULL on a fresh one.
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_ACTIVE_SKILL_MIN_COOL + " INTEGER DEFAULT 99");
                    Log.v(TAG, "ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                            PetsTable.COLUMN_ACTIVE_SKILL_MIN_COOL + " INTEGER DEFAULT 99");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}
        	
        	// The highest guard, matching VERSION 32; raising VERSION needs a new block after this
        	// one.
        	if(oldVersion<32){
        		try{
                    db.execSQL("ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                    		PetsTable.COLUMN_THUMBNAIL_CACHED + " INTEGER DEFAULT 0");
                    Log.v(TAG, "ALTER TABLE " + PetsTable.TABLENAME + " ADD COLUMN " +
                    		PetsTable.COLUMN_THUMBNAIL_CACHED + " INTEGER DEFAULT 0");
        		} catch (SQLiteException e){
        			e.printStackTrace();
        		}
        	}
        }
    }

    
    /**
     * Static helpers that move whole tables between the provider and CSV files, using the column
     * names as the header row.
     */
    public static class CSVConvertHelper {
        /**
         * The directory is Environment.getExternalStorageDirectory()/pnd. The result of mkdirs is
         * not checked, so if the directory cannot be made the failure shows up later, when the
         * file is written or read.
         */
        public static File getCsvFile(String filename) {
            File exportDir = new File(Environment.getExternalStorageDirectory(), "pnd");
        	if(!exportDir.exists()) {
        		exportDir.mkdirs();
        	}
            return new File(exportDir, filename);
        }
        
        public static void exportToCSV(Uri uri, String filename, Context context) throws Exception {
            File file = getCsvFile(filename);
    		// Equality compares the whole URI. For the pets and schedules URIs this method only
    		// deletes an existing file and writes nothing. Any other URI is queried, and one the
    		// provider does not match makes query throw IllegalArgumentException.
    		if(uri.equals(PETS_CONTENT_URI) || uri.equals(SCHEDULES_CONTENT_URI)) {
    			if(file.exists()) {
    				file.delete();
    			}
    		} else {
    	    	// All columns are read in _id order, so the CSV rows come out in ascending key
    	    	// order.
    	    	Cursor curCSV = context.getContentResolver().query(uri, null, null, null, "_id");
    	    	// The cursor is closed even when the file cannot be written.
    	    	try {
    		    	// An empty table writes nothing and leaves an earlier export file untouched.
    		    	if(curCSV.getCount()>0) {
    		            if(!file.exists()) {
    		            	file.createNewFile();
    		            }
    		            // FileWriter truncates an existing file, so a new export replaces the old
    		            // contents completely.
    		            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));

    		            // The first CSV line is the list of column names; importFromCSV reads it
    		            // back as the header that names every later cell.
    		            csvWrite.writeNext(curCSV.getColumnNames());   
    		        	while(curCSV.moveToNext()) {
    		        		String arrStr[] ={};
    		        		arrStr = new String[curCSV.getColumnCount()];
    		        		for(int i=0; i<curCSV.getColumnCount(); i++) {
    		        			// Every cell is read as a string, so numbers are written as text
    		        			// and the column types are not recorded in the file.
    		        			arrStr[i] = curCSV.getString(i);
    		        		}
    		        		csvWrite.writeNext(arrStr);
    		        	} 	 
    		        	 csvWrite.close();
    		    	} 
    	    	} finally {
        			curCSV.close();
    	    	}
    		}

        }

        /**
         * A missing file is not an error: nothing happens. Each data row becomes one insert
         * through the content resolver, so it reaches DataProvider.insert for this URI. Existing
         * rows are kept, and a row whose _id already exists fails in SQLiteDatabase.insert, which
         * returns -1, so that row is not added.
         */
        public static void importFromCSV(Uri uri, String filename, Context context) throws Exception {
        	//csvファイル読み込み処理
            File file = getCsvFile(filename);
            if(file.exists()) {
            	CSVReader csvRead = new CSVReader(new FileReader(file));
            	String[] columnNames = null;
            	String[] row = null;
            	int[] columnTypes = null;
            	ContentValues cv = null;
            	
            	while((row = csvRead.readNext()) != null) {
            		//column name
            		if(columnNames==null) {
            			// The first row read is taken as the header and is not inserted.
            			columnNames = row;
            			columnTypes = new int[columnNames.length];
            			for(int j=0; j<columnNames.length && j<row.length; j++) {
            				// Type 1 marks the two LAST_ADHOC time columns for integer parsing;
            				// type 3 falls to the default case, which stores the raw string.
            				if(!columnNames[j].equals(PetsTable.COLUMN_LAST_ADHOC_ACCESS_TIME) && !columnNames[j].equals(PetsTable.COLUMN_LAST_ADHOC_PICK_TIME)) {
            					columnTypes[j]=3;
            				} else {
            					columnTypes[j]=1;
            				}
            			}
            		} else {
                		cv = new ContentValues();     
                		// Stopping at the shorter of header and row means a short row leaves its
                		// trailing columns out of the ContentValues, and extra cells in a long row
                		// are ignored. For example, a 3-cell row under a 5-column header inserts
                		// only the first 3 columns.
                		for(int j=0; j<columnNames.length && j<row.length; j++) {
                			switch(columnTypes[j]) {
                			case 1:
                				try {
                					// An empty cell or non-numeric text throws
                					// NumberFormatException and is stored as NULL. So is a value
                					// outside int range, such as a 13-digit number.
                					cv.put(columnNames[j], Integer.parseInt(row[j]));
                				} catch (Exception e) {
                                    cv.putNull(columnNames[j]);
                				}
                				break;
                			case 2:
                				cv.put(columnNames[j], Float.parseFloat(row[j]));
                				break;
                			default:
                				// Values go in as text; in columns declared INTEGER or REAL,
                				// SQLite's type affinity converts numeric-looking text to a number
                				// when it is stored.
                				cv.put(columnNames[j], row[j]);
                				break;
                			}
                		}
                		// Each row is a separate insert call, with no batch and no shared
                		// transaction.
                		context.getContentResolver().insert(uri, cv);
            		}    			
            	}
            	csvRead.close();
            }
        }
    }

}
