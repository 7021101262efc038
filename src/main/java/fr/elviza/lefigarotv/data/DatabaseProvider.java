/*
 * Exposes the app's SQLite tables article, playlist and video through a ContentProvider, and wraps
 * the most-used video and playlist lookups in static helpers. URI_MATCHER turns each incoming Uri
 * into a match code, and every override switches on that code to pick a table, so unknown paths
 * throw instead of reaching the database. The static helpers go through the ContentResolver, land
 * in query here, and turn each cursor row into a model object via DatabaseHelper.getHashtable.
 * Writes notify observers of the Uri they were given, and query registers each cursor on its own
 * Uri, which is how open lists learn to reload. onCreate must run before anything else, since
 * every database call goes through mOpenHelper.
 */
package fr.elviza.lefigarotv.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import fr.elviza.lefigarotv.data.model.FigaroPlaylist;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseProvider extends ContentProvider {

  private static final String TAG = DatabaseProvider.class.getSimpleName();

  /**
   * Match codes returned by URI_MATCHER: each table has a collection code ending in 00 and a
   * single-row code ending in 01, and the switches below key on these values.
   */
  private static final int ARTICLE = 200;
  private static final int ARTICLE_ID = 201;

  private static final int PLAYLIST = 300;
  private static final int PLAYLIST_ID = 301;

  private static final int VIDEO = 400;
  private static final int VIDEO_ID = 401;
  private static final int VIDEO_WITH_PLAYLIST = 402;

  private static final int SEARCH_SUGGEST = 500;
  private static final int REFRESH_SHORTCUT = 501;

  private static final UriMatcher URI_MATCHER = buildUriMatcher();
  private DatabaseHelper mOpenHelper;

  /**
   * Unmatched Uris get NO_MATCH, which falls to the default branch of every switch and throws. A
   * "#" segment matches digits only and "*" matches any text, so video/playlist/42 resolves to
   * VIDEO_WITH_PLAYLIST and not to VIDEO_ID, because "playlist" is not a number.
   */
  private static UriMatcher buildUriMatcher() {
    final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    final String authority = "fr.elviza.lefigarotv";

    matcher.addURI(authority, "article", ARTICLE);
    matcher.addURI(authority, "article/#", ARTICLE_ID);

    matcher.addURI(authority, "playlist", PLAYLIST);
    matcher.addURI(authority, "playlist/#", PLAYLIST_ID);

    matcher.addURI(authority, "video", VIDEO);
    matcher.addURI(authority, "video/#", VIDEO_ID);
    matcher.addURI(authority, "video/playlist/#", VIDEO_WITH_PLAYLIST);

    // Both the bare path and a path with one extra segment map to SEARCH_SUGGEST; query reads the
    // search text from selectionArgs, not from that segment.
    matcher.addURI(authority, "search_suggest_query", SEARCH_SUGGEST);
    matcher.addURI(authority, "search_suggest_query/*", SEARCH_SUGGEST);

    return matcher;
  }

  /**
   * Returns the first video row whose suggest_intent_data_id equals videoId, or null when nothing
   * matches or the query throws; the cursor is closed in every case. A video stored under several
   * playlists has several rows, and with no sort order the one returned is not fixed here; the
   * three-argument overload pins the playlist.
   */
  public static FigaroVideo getVideo(Context context, long videoId) {
    Cursor c = null;
    FigaroVideo video = null;
    try {
      c = context.getContentResolver().query(DatabaseContract.VideoEntry.CONTENT_URI,
              null,
              "suggest_intent_data_id = ?",
              new String[] { String.valueOf(videoId) },
              null);

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        video = FigaroVideo.newInstance(DatabaseHelper.getHashtable(c));
      }
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return video;
  }

  /**
   * Same lookup narrowed to a single playlist_id, for a video id that appears under more than one
   * playlist.
   */
  public static FigaroVideo getVideo(Context context, long videoId, long playlistId) {
    Cursor c = null;
    FigaroVideo video = null;
    try {
      c = context.getContentResolver().query(DatabaseContract.VideoEntry.CONTENT_URI,
              null,
              "suggest_intent_data_id = ? AND playlist_id = ? ",
              new String[] { String.valueOf(videoId), String.valueOf(playlistId) },
              null);

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        video = FigaroVideo.newInstance(DatabaseHelper.getHashtable(c));
      }
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return video;
  }

  /**
   * Builds the ordered contents of one playlist: rows sorted by position ascending, one model per
   * row. Returns an empty list rather than null on no match or error, and rows read before an
   * exception stay in the list.
   */
  public static List<FigaroVideo> getVideos(Context context, long playlistId) {
    Cursor c = null;
    List<FigaroVideo> videos = new ArrayList<>();
    try {
      c = context.getContentResolver().query(DatabaseContract.VideoEntry.CONTENT_URI,
              null,
              "playlist_id = ?",
              new String[] { String.valueOf(playlistId) },
              "position");

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        // moveToNext past the last row makes isAfterLast true, which ends the loop.
        while (!c.isAfterLast()) {
          FigaroVideo video = FigaroVideo.newInstance(DatabaseHelper.getHashtable(c));
          videos.add(video);
          c.moveToNext();
        }
      }
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return videos;
  }

  /**
   * Collects the row at position 0 from each of three fixed playlists, so the result normally
   * holds up to three items; a playlist with more than one row at position 0 adds each of them.
   * With no sort order the item order is whatever SQLite returns.
   */
  public static List<FigaroVideo> getRecommendationVideos(Context context) {
    Cursor c = null;
    List<FigaroVideo> videos = new ArrayList<>();
    try {
      c = context.getContentResolver().query(DatabaseContract.VideoEntry.CONTENT_URI,
              null,
              "(playlist_id = ? OR playlist_id = ? OR playlist_id = ?) AND position = ? ",
              new String[] { "688400922001", "677769436001", "1629135879001", "0" },
              null);

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        while (!c.isAfterLast()) {
          FigaroVideo video = FigaroVideo.newInstance(DatabaseHelper.getHashtable(c));
          videos.add(video);
          c.moveToNext();
        }
      }
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return videos;
  }

  /**
   * Looks up one playlist by its _id; null when absent or on error.
   */
  public static FigaroPlaylist getPlaylist(Context context, long playlistId) {
    Cursor c = null;
    FigaroPlaylist playlist = null;
    try {
      c = context.getContentResolver().query(DatabaseContract.PlaylistEntry.CONTENT_URI,
              null,
              "_id = ?",
              new String[] { String.valueOf(playlistId) },
              null);

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        playlist = FigaroPlaylist.newInstance(DatabaseHelper.getHashtable(c));
      }
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return playlist;
  }

  /**
   * Lists every playlist whose parent column is not 0, in unspecified order; rows with parent 0
   * are left out. Returns an empty list on no match or error.
   */
  public static List<FigaroPlaylist> getAllPlaylist(Context context) {
    Cursor c = null;
    List<FigaroPlaylist> playlist = new ArrayList<>();
    try {
      c = context.getContentResolver().query(DatabaseContract.PlaylistEntry.CONTENT_URI,
              null,
              "parent != ?",
              new String[] { String.valueOf(0L) },
              null);

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        while (!c.isAfterLast()) {
          FigaroPlaylist pl = FigaroPlaylist.newInstance(DatabaseHelper.getHashtable(c));
          playlist.add(pl);
          c.moveToNext();
        }
      }
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return playlist;
  }

  @Override
  public boolean onCreate() {
    // Returns true so the system treats the provider as loaded; no database is opened until the
    // first call that asks mOpenHelper for one.
    mOpenHelper = DatabaseHelper.getInstance(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Cursor que será retornado dependendo da URI
    Cursor retCursor;
    // Collection codes pass the caller's selection through unchanged, while single-row codes
    // ignore selection and selectionArgs and filter on the numeric id parsed from the Uri's last
    // segment.
    switch (URI_MATCHER.match(uri)) {
      case ARTICLE:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "article", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case ARTICLE_ID:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "article", projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
        break;
      case PLAYLIST:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "playlist", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case PLAYLIST_ID:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "playlist", projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
        break;
      case VIDEO:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "video", projection, selection, selectionArgs, null, null, sortOrder);
        break;
      case VIDEO_ID:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "video", projection, "_id = '" + ContentUris.parseId(uri) + "'", null, null, null, sortOrder);
        break;
      // For video/playlist/N the filter is the playlist_id extracted by getPlaylistFromUri, and
      // the caller's selection is again ignored.
      case VIDEO_WITH_PLAYLIST:
        retCursor = mOpenHelper.getReadableDatabase().query(
                "video", projection, "playlist_id = '" + DatabaseContract.VideoEntry.getPlaylistFromUri(uri) + "'", null, null, null, sortOrder);
        break;
      case SEARCH_SUGGEST:
        // The search box supplies the typed text as selectionArgs[0]; without an argument array
        // there is nothing to match, so the call fails fast.
        if (selectionArgs == null) {
          throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
        }
        Log.d("FigaroTv Search", selectionArgs[0]);
        // Example: typing News gives the pattern %news%, which matches that text anywhere in the
        // lowercased title or second text line.
        final String sentence = "%" + selectionArgs[0].toLowerCase() + "%";
        // distinct is true, so rows that agree on all six projected columns, such as one video
        // stored under several playlists, collapse into one suggestion. The projection uses the
        // SearchManager column names directly, so the video table stores its data under those
        // names. Results follow the position column with no row limit.
        retCursor = mOpenHelper.getReadableDatabase().query(true, "video",
                new String[] {
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                        SearchManager.SUGGEST_COLUMN_TEXT_2,
                        SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                        SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
                        SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR },
                "LOWER(" + SearchManager.SUGGEST_COLUMN_TEXT_1 + ") LIKE ? OR LOWER(" + SearchManager.SUGGEST_COLUMN_TEXT_2 + ") LIKE ? ",
                new String[] { sentence, sentence },
                null,
                null,
                "position",
        // LIMIT
                 null);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // Ties the cursor to the requested Uri so notifyChange calls from the write methods can prompt
    // its owner to requery.
    retCursor.setNotificationUri(getContext().getContentResolver(), uri);
    return retCursor;
  }

  @Override
  public String getType(Uri uri) {
    // Collection Uris and video/playlist/N report a dir type because they return many rows,
    // single-id Uris report an item type, and search Uris report the SearchManager types the
    // framework expects.
    final int match = URI_MATCHER.match(uri);
    String retValue;
    switch (match) {
      case ARTICLE:
        retValue = "vnd.android.cursor.dir/fr.elviza.lefigarotv/article";
        break;
      case ARTICLE_ID:
        retValue = "vnd.android.cursor.item/fr.elviza.lefigarotv/article";
        break;
      case PLAYLIST:
        retValue = "vnd.android.cursor.dir/fr.elviza.lefigarotv/playlist";
        break;
      case PLAYLIST_ID:
        retValue = "vnd.android.cursor.item/fr.elviza.lefigarotv/playlist";
        break;
      case VIDEO:
        retValue = "vnd.android.cursor.dir/fr.elviza.lefigarotv/video";
        break;
      case VIDEO_ID:
        retValue = "vnd.android.cursor.item/fr.elviza.lefigarotv/video";
        break;
      case VIDEO_WITH_PLAYLIST:
        retValue = "vnd.android.cursor.dir/fr.elviza.lefigarotv/video";
        break;
      case SEARCH_SUGGEST:
        retValue = SearchManager.SUGGEST_MIME_TYPE;
        break;
      case REFRESH_SHORTCUT:
        retValue = SearchManager.SHORTCUT_MIME_TYPE;
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    return retValue;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Only the three collection codes accept inserts; posting to an id Uri such as video/5 throws
    // UnsupportedOperationException.
    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    Uri returnUri;

    switch (URI_MATCHER.match(uri)) {
      case ARTICLE: {
        long _id = db.insert("article", null, values);
        // SQLiteDatabase.insert returns -1 on failure, and any id not above 0 becomes an
        // SQLException, so callers never get a Uri for a row that was not stored. On success the
        // new row's Uri comes back; row 12 in video gives buildVideoUri(12).
        if (_id > 0) {
          returnUri = DatabaseContract.ArticleEntry.buildArticleUri(_id);
        } else {
          throw new SQLException("Failed to insert row into " + uri);
        }
        break;
      }
      case PLAYLIST: {
        long _id = db.insert("playlist", null, values);
        if (_id > 0) {
          returnUri = DatabaseContract.PlaylistEntry.buildPlaylistUri(_id);
        } else {
          throw new SQLException("Failed to insert row into " + uri);
        }
        break;
      }
      case VIDEO: {
        long _id = db.insert("video", null, values);
        if (_id > 0) {
          returnUri = DatabaseContract.VideoEntry.buildVideoUri(_id);
        } else {
          throw new SQLException("Failed to insert row into " + uri);
        }
        break;
      }

      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    // Reached only after a successful insert, so observers hear of each new row once.
    getContext().getContentResolver().notifyChange(uri, null);
    return returnUri;
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    final int match = URI_MATCHER.match(uri);
    int returnCount = 0;
    switch (match) {
      case ARTICLE:
        db.beginTransaction();
        try {
          for (ContentValues value : values) {
            if (db.insert("article", null,
                    value) != -1) {
              returnCount++;
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // One notification per batch, sent after the transaction has ended.
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      case PLAYLIST:
        db.beginTransaction();
        try {
          for (ContentValues value : values) {
            if (db.insert("playlist", null, value) != -1) {
              returnCount++;
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        break;
      case VIDEO:
        db.beginTransaction();
        try {
          for (ContentValues value : values) {
            if (db.insert("video", null, value) != -1) {
              returnCount++;
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        break;

      default:
        // Other Uris fall back to the base ContentProvider, which calls insert for each value, so
        // id Uris still throw there.
        return super.bulkInsert(uri, values);
    }
    return returnCount;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Deletes only through collection Uris, passing the caller's selection and arguments straight
    // to SQLite.
    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    int rowsDeleted;
    switch (URI_MATCHER.match(uri)) {
      case ARTICLE:
        rowsDeleted = db.delete("article", selection, selectionArgs);
        break;
      case PLAYLIST:
        rowsDeleted = db.delete("playlist", selection, selectionArgs);
        break;
      case VIDEO:
        rowsDeleted = db.delete("video", selection, selectionArgs);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    // A null selection deletes all rows, so notify even when the count is unknown
    if (selection == null || rowsDeleted != 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return rowsDeleted;
  }

  /**
   * Same routing as delete: collection Uris only, caller's selection passed through. Observers are
   * notified only when at least one row changed, so an update that matches nothing triggers no
   * reload.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Atualiza usando URI.
    final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    int rowsUpdated;
    switch (URI_MATCHER.match(uri)) {
      case ARTICLE:
        rowsUpdated = db.update("article", values, selection, selectionArgs);
        break;
      case PLAYLIST:
        rowsUpdated = db.update("playlist", values, selection, selectionArgs);
        break;
      case VIDEO:
        rowsUpdated = db.update("video", values, selection, selectionArgs);
        break;
      default:
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
    if (rowsUpdated != 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    return rowsUpdated;
  }
}
