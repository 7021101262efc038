package fr.elviza.lefigarotv.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "videos.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper sInstance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE article (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                + "date_created TEXT, importance INTEGER, position INTEGER, flash_type INTEGER, "
                + "update_timestamp INTEGER)");
        // _id is the playlist's id at the service.
        db.execSQL("CREATE TABLE playlist (_id INTEGER PRIMARY KEY, name TEXT, parent INTEGER, "
                + "position INTEGER, token TEXT, date_updated INTEGER, update_timestamp INTEGER)");
        // suggest_intent_data_id is the Brightcove video id; the suggest_ columns serve global
        // search as they are.
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "suggest_intent_data_id INTEGER, suggest_text_1 TEXT, suggest_text_2 TEXT, "
                + "suggest_result_card_image TEXT, suggest_content_type TEXT, "
                + "suggest_production_year INTEGER, playlist_id INTEGER, position INTEGER, "
                + "visited INTEGER, hls_url TEXT, pub_id TEXT, update_timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS article");
        db.execSQL("DROP TABLE IF EXISTS playlist");
        db.execSQL("DROP TABLE IF EXISTS video");
        onCreate(db);
    }

    /**
     * The cursor's current row, column name to text. A Hashtable holds no null, so null columns
     * are left out.
     */
    public static Hashtable<String, String> getHashtable(Cursor c) {
        Hashtable<String, String> table = new Hashtable<>();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                table.put(c.getColumnName(i), c.getString(i));
            }
        }
        return table;
    }

    /**
     * A number column of such a row; 0 when the column was null.
     */
    public static long getLong(Hashtable<String, String> table, String column) {
        String value = table.get(column);
        return value == null ? 0 : Long.parseLong(value);
    }
}
