/*
 * Runs database jobs off the main thread as an IntentService; the static searchVideos starts it
 * with an operation code in the EXTRA_TEXT extra and the typed text in search_sentence.
 * onHandleIntent reads the code and dispatches, and the search job rebuilds the rows of the
 * reserved search playlist from matching videos, then notifies observers of that playlist's Uri.
 * Intents are handled one after another on the service's worker thread.
 */
package fr.elviza.lefigarotv.data;

import android.app.IntentService;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.utils.Utils;

public class DatabaseService extends IntentService {

  /**
   * Operation code carried in EXTRA_TEXT; onHandleIntent throws for any other value, including the
   * 0 it reads when the extra is missing.
   */
  public static final int SEARCH_VIDEOS = 1;

  /**
   * The playlist that holds the last search's results.
   */
  public static final long SEARCH_PLAYLIST_ID = 1764L;

  private static final String TAG = DatabaseService.class.getSimpleName();

  private int mOperationId;
  private DatabaseHelper mOpenHelper;

  public static void searchVideos(Context context, String sentence) {
    final Intent intent = new Intent(context, DatabaseService.class);
    intent.putExtra(Intent.EXTRA_TEXT, SEARCH_VIDEOS);
    intent.putExtra("search_sentence", sentence);
    context.startService(intent);
  }

  public DatabaseService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Lowers the worker thread's priority so the copy work competes less with the UI thread.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    mOperationId = intent.getIntExtra(Intent.EXTRA_TEXT, 0);
    mOpenHelper = DatabaseHelper.getInstance(this);
    switch (mOperationId) {
      case SEARCH_VIDEOS:
        String sentence = intent.getStringExtra("search_sentence");
        searchVideos(sentence);
        break;
      default:
        throw new UnsupportedOperationException("Download Service hasn't recognized: " + mOperationId);
    }
  }

  // Copies the matching videos into the search playlist
  private void searchVideos(String sentence) {
    SQLiteDatabase db = mOpenHelper.getWritableDatabase();

    Cursor c = null;
    long lastVideoId = 0;
    try {
      // Old results are deleted before the query so copies left by an earlier search cannot match
      // and be copied again. The LIKE below is not lowercased, but SQLite's LIKE already ignores
      // ASCII case.
      db.delete("video", "playlist_id = ?",
              new String[] { String.valueOf(SEARCH_PLAYLIST_ID) });

      sentence = "%" + sentence + "%";
      c = db.query("video", null,
              SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ? OR " + SearchManager.SUGGEST_COLUMN_TEXT_2 + " LIKE ? ",
              new String[] { sentence, sentence },
              null, null, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);

      if (c != null && !c.isClosed() && c.moveToFirst()) {
        while (!c.isAfterLast()) {
          FigaroVideo video = FigaroVideo.newInstance(DatabaseHelper.getHashtable(c));
          // Rows are sorted by the intent-data-id column, the one getVideo matches a video id
          // against, so repeats of one video sit together and this check keeps only the first of
          // them. A video whose id is 0 is skipped, since lastVideoId starts at 0.
          if (video != null && video.getVideoId() != lastVideoId) {
            lastVideoId = video.getVideoId();
            video.setPlaylistId(SEARCH_PLAYLIST_ID);
            ContentValues values = video.getContentValues();
            // Dropping _ID lets SQLite give the copy a new row id instead of reusing the source
            // row's, and dropping position leaves that column unset in the copy.
            values.remove(BaseColumns._ID);
            values.remove("position");
            db.insert("video", null, values);
          }
          c.moveToNext();
        }
      }
      getContentResolver().notifyChange(DatabaseContract.VideoEntry.buildVideoPlaylist(SEARCH_PLAYLIST_ID), null);
    } catch (Exception e) {
      Utils.handleException(e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }
}
