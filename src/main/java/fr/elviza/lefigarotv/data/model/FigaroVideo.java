/*
 * Maps one Brightcove video both from the media API's JSON and to and from the video table. Gson
 * fills the Brightcove id, name, short description, still image, HLS URL and publisher id. The
 * caller adds playlist, position, visited and update time. The Brightcove id, title, description
 * and image go into the SearchManager suggest_ columns, so the same rows can answer search
 * suggestions. The row id starts at 0 and tells getContentValues whether to write _id.
 */
package fr.elviza.lefigarotv.data.model;

import android.app.SearchManager;
import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import fr.elviza.lefigarotv.data.DatabaseHelper;
import fr.elviza.lefigarotv.utils.Utils;

import java.util.Hashtable;

/**
 * A video as Brightcove's media API sends it, stored once per playlist that holds it.
 */
public class FigaroVideo {

    /**
     * Written as suggest_content_type for every row.
     */
    private static final String CONTENT_TYPE = "application/x-mpegURL";

    /**
     * The row id; 0 until the video is stored.
     */
    private long mId;
    /**
     * Stored in suggest_intent_data_id.
     */
    @SerializedName("id")
    private long mVideoId;
    @SerializedName("name")
    private String mTitle;
    @SerializedName("shortDescription")
    private String mDescription;
    @SerializedName("videoStillURL")
    private String mImage;
    @SerializedName("HLSURL")
    private String mHLSURL;
    @SerializedName("publisherId")
    private String mPubId;
    /**
     * These four fields are not in the JSON and are set by the caller.
     */
    private long mPlaylistId;
    private int mPosition;
    private boolean mVisited;
    private long mLastUpdate;

    public static FigaroVideo newInstance(Hashtable<String, String> table) {
        FigaroVideo video = new FigaroVideo();
        // A missing _id reads as 0, the value meaning "not stored".
        video.mId = DatabaseHelper.getLong(table, BaseColumns._ID);
        video.mVideoId = DatabaseHelper.getLong(table, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        video.mTitle = table.get(SearchManager.SUGGEST_COLUMN_TEXT_1);
        video.mDescription = table.get(SearchManager.SUGGEST_COLUMN_TEXT_2);
        video.mImage = table.get(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
        video.mHLSURL = table.get("hls_url");
        video.mPubId = table.get("pub_id");
        video.mPlaylistId = DatabaseHelper.getLong(table, "playlist_id");
        video.mPosition = (int) DatabaseHelper.getLong(table, "position");
        // The visited column holds 1 or 0, and Utils turns that text back into a boolean. A null
        // column passes null to it.
        video.mVisited = Utils.getBooleanFromString(table.get("visited"));
        video.mLastUpdate = DatabaseHelper.getLong(table, "update_timestamp");
        return video;
    }

    /**
     * A video with no row id writes no _id, so that it gets a row of its own.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // A row id of 0 or less is left out, so SQLite assigns a new one. A positive id is
        // written, so the row keeps its key.
        if (mId > 0) {
            values.put(BaseColumns._ID, mId);
        }
        values.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, mVideoId);
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, mTitle);
        values.put(SearchManager.SUGGEST_COLUMN_TEXT_2, mDescription);
        values.put(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, mImage);
        // suggest_production_year is never written here, so it stays null.
        values.put(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, CONTENT_TYPE);
        values.put("hls_url", mHLSURL);
        values.put("pub_id", mPubId);
        values.put("playlist_id", mPlaylistId);
        values.put("position", mPosition);
        // Stored as 1 or 0, the form newInstance reads back.
        values.put("visited", mVisited ? 1 : 0);
        values.put("update_timestamp", mLastUpdate);
        return values;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getVideoId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImage() {
        return mImage;
    }

    public String getHLSURL() {
        return mHLSURL;
    }

    public String getPubId() {
        return mPubId;
    }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(long playlistId) {
        mPlaylistId = playlistId;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setVisited(boolean visited) {
        mVisited = visited;
    }

    public void setLastUpdate(long lastUpdate) {
        mLastUpdate = lastUpdate;
    }
}
