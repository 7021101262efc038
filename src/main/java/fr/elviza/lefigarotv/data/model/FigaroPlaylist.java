/*
 * Describes a service playlist that is also a row of the playlist table. Gson fills id, name,
 * position, token and the nested sections. The caller sets parent, date updated and update
 * timestamp before the row is written with getContentValues. newInstance rebuilds the stored
 * fields from a row map, and sections are not part of a row.
 */
package fr.elviza.lefigarotv.data.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import fr.elviza.lefigarotv.Commons;
import fr.elviza.lefigarotv.data.DatabaseHelper;
import fr.elviza.lefigarotv.utils.Utils;

import java.util.Hashtable;
import java.util.List;

/**
 * A playlist of the service: a top-level one holds sections, and a section holds videos at
 * Brightcove, read with its encrypted token.
 */
public class FigaroPlaylist {

    /**
     * Also the row's _id, because getContentValues writes it.
     */
    @SerializedName("id")
    private long mId;
    @SerializedName("name")
    private String mName;
    @SerializedName("position")
    private int mPosition;
    @SerializedName("token")
    private String mToken;
    /**
     * Comes only from the JSON. Rows have no such column, so newInstance leaves it null.
     */
    @SerializedName("sections")
    private List<FigaroPlaylist> mSections;
    /**
     * Not in the JSON; set through setParent. A row with a null parent reads back as 0.
     */
    private long mParent;
    private long mDateUpdated;
    private long mUpdateTimestamp;

    public static FigaroPlaylist newInstance(Hashtable<String, String> table) {
        FigaroPlaylist playlist = new FigaroPlaylist();
        // The primary key itself, which is the service's playlist id.
        playlist.mId = DatabaseHelper.getLong(table, "_id");
        playlist.mName = table.get("name");
        playlist.mParent = DatabaseHelper.getLong(table, "parent");
        playlist.mPosition = (int) DatabaseHelper.getLong(table, "position");
        playlist.mToken = table.get("token");
        playlist.mDateUpdated = DatabaseHelper.getLong(table, "date_updated");
        playlist.mUpdateTimestamp = DatabaseHelper.getLong(table, "update_timestamp");
        return playlist;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // Putting _id makes the row key the service's id rather than a generated one.
        values.put("_id", mId);
        values.put("name", mName);
        values.put("parent", mParent);
        values.put("position", mPosition);
        values.put("token", mToken);
        values.put("date_updated", mDateUpdated);
        values.put("update_timestamp", mUpdateTimestamp);
        return values;
    }

    /**
     * The Brightcove token in clear, or null for a playlist that has none.
     */
    public String getTokenFromAES() {
        // A null or empty token returns null without any decryption. Any other token is decrypted
        // by Utils with the app's passphrase.
        return TextUtils.isEmpty(mToken) ? null : Utils.decryptAES(mToken, Commons.TOKEN_PASSPHRASE);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null for a playlist rebuilt from a row.
     */
    public List<FigaroPlaylist> getSections() {
        return mSections;
    }

    public void setParent(long parent) {
        mParent = parent;
    }

    public long getDateUpdated() {
        return mDateUpdated;
    }

    public void setDateUpdated(long dateUpdated) {
        mDateUpdated = dateUpdated;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }
}
