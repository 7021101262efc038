/*
 * Holds one flash in two forms. Gson fills title, date, importance and flash_type from the flashes
 * JSON, and the caller sets position and update timestamp before the flash is stored.
 * getContentValues writes the article table's columns. newInstance reads a row back from a
 * DatabaseHelper.getHashtable map.
 */
package fr.elviza.lefigarotv.data.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import fr.elviza.lefigarotv.data.DatabaseHelper;
import fr.elviza.lefigarotv.utils.Utils;

import java.util.Hashtable;

/**
 * A flash: a short news line shown in the main screen's banner.
 */
public class Article {

    @SerializedName("title")
    private String mTitle;
    /**
     * As the service sends it, e.g. "2026-12-17T14:05:00+0100".
     */
    @SerializedName("date_created")
    private String mDateCreated;
    @SerializedName("importance")
    private int mImportance;
    @SerializedName("flash_type")
    private int mFlashType;
    /**
     * Not in the JSON; it is set through setPosition.
     */
    private int mPosition;
    private long mUpdateTimestamp;

    public static Article newInstance(Hashtable<String, String> table) {
        Article article = new Article();
        article.mTitle = table.get("title");
        article.mDateCreated = table.get("date_created");
        // A null column is missing from the map and reads as 0.
        article.mImportance = (int) DatabaseHelper.getLong(table, "importance");
        article.mFlashType = (int) DatabaseHelper.getLong(table, "flash_type");
        article.mPosition = (int) DatabaseHelper.getLong(table, "position");
        article.mUpdateTimestamp = DatabaseHelper.getLong(table, "update_timestamp");
        return article;
    }

    /**
     * No _id is put, so each insert gets a new autoincrement row.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("title", mTitle);
        values.put("date_created", mDateCreated);
        values.put("importance", mImportance);
        values.put("flash_type", mFlashType);
        values.put("position", mPosition);
        values.put("update_timestamp", mUpdateTimestamp);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The stored text is parsed by Utils on every call and is not cached.
     */
    public long getDateCreated() {
        return Utils.getTimeMillisFromDate(mDateCreated);
    }

    public int getImportance() {
        return mImportance;
    }

    public int getFlashType() {
        return mFlashType;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }
}
