/*
 * Keeps a local SQLite cache of flash articles, video playlists and playlist videos in step with
 * remote services, and sends playback stats. Static helpers start the service with an operation
 * code in the Intent.EXTRA_TEXT extra, and onHandleIntent dispatches on that code to one routine.
 * Each routine makes a REST call with a Retrofit callback, and the callback writes the results in
 * one transaction. Rows are stamped with a fresh timestamp and inserted, then rows carrying any
 * other stamp are deleted. A playlist download chains into a video download for each stored
 * playlist that has a token, and content URIs are notified so observers reload.
 */
package fr.elviza.lefigarotv.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import fr.elviza.lefigarotv.communication.FigaroRestClient;
import fr.elviza.lefigarotv.data.model.Article;
import fr.elviza.lefigarotv.data.model.ArticlesResponse;
import fr.elviza.lefigarotv.data.model.FigaroPlaylist;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.data.model.PlaylistResponse;
import fr.elviza.lefigarotv.data.model.VideosResponse;
import fr.elviza.lefigarotv.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Operation codes carried as an int in Intent.EXTRA_TEXT; none of them is 0, so an intent
     * without the extra reaches the default branch and throws.
     */
    public static final int FLASHES = 1;
    public static final int VIDEOS_PLAYLIST = 2;
    public static final int ALL_VIDEOS = 3;
    public static final int SEND_BRIGHTCOVE_STATS = 4;

    /**
     * Operation code of the intent being handled, overwritten on each intent and read only by the
     * dispatch switch.
     */
    private int mOperationId;

    /**
     * Shared helper, fetched again for each intent; the article and playlist writes go through it,
     * while proceedWithVideos calls DatabaseHelper.getInstance directly.
     */
    private DatabaseHelper mOpenHelper;


    public static void downloadVideosPlaylist(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, VIDEOS_PLAYLIST);
        context.startService(intent);
    }

    public static void downloadFlashes(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, FLASHES);
        context.startService(intent);
    }

    public static void downloadAllVideos(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(Intent.EXTRA_TEXT, ALL_VIDEOS);
        context.startService(intent);
    }

    /**
     * Does nothing when context is null; the ids travel as the video_id and pub_id extras, which
     * onHandleIntent reads back under the same keys.
     */
    public static void sendBrightcoveStat(Context context, String videoId, String accountId) {
        if (context != null) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(Intent.EXTRA_TEXT, SEND_BRIGHTCOVE_STATS);
            intent.putExtra("video_id", videoId);
            intent.putExtra("pub_id", accountId);
            context.startService(intent);
        }
    }

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lowers this worker thread's priority so downloads compete less with foreground work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // A missing extra yields 0, which matches no case and ends in the exception below.
        mOperationId = intent.getIntExtra(Intent.EXTRA_TEXT, 0);
        mOpenHelper = DatabaseHelper.getInstance(this);

        switch (mOperationId) {
            case FLASHES:
                downloadFlash();
                break;
            case VIDEOS_PLAYLIST:
                downloadVideosPlaylist();
                break;
            case ALL_VIDEOS:
                downloadAllVideos();
                break;
            case SEND_BRIGHTCOVE_STATS:
                String videoId = intent.getStringExtra("video_id");
                String accountId = intent.getStringExtra("pub_id");
                sendBrightcoveStat(videoId, accountId);
                break;
            default:
                throw new UnsupportedOperationException("Download Service hasn't recognized: " + mOperationId);
        }
    }

    private void sendBrightcoveStat(String videoId, String accountId) {
        // Sends the current time in milliseconds with the ids; the success result is ignored and a
        // failure is only logged.
        FigaroRestClient.getBrightcoveMetrics().sendStatsBrightcove(videoId, accountId, System.currentTimeMillis(), new Callback<Object>() {
            @Override
            public void success(Object res, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(TAG, "sendBrightcoveStat - failure " + error);
            }
        });
    }

    private void downloadAllVideos() {

        // Reads playlists from the local database, so it sees whatever downloadVideosPlaylist has
        // just stored before calling this.
        List<FigaroPlaylist> videosPlaylist = DatabaseProvider.getAllPlaylist(this);

        if (videosPlaylist.size() != 0) {

            for (FigaroPlaylist figaroPlaylist : videosPlaylist) {

                final long playlistId = figaroPlaylist.getId();
                String token = figaroPlaylist.getTokenFromAES();

                // Playlists whose token is null or empty are skipped, and their stored videos are
                // left untouched.
                if (!TextUtils.isEmpty(token)) {
                    FigaroRestClient.getBrightcove().getVideos(playlistId, token, new Callback<VideosResponse>() {

                        @Override
                        public void success(VideosResponse videosInCategoryResponse, Response response) {

                            List<FigaroVideo> videos = videosInCategoryResponse.getVideos();
                            // playlistId is captured as a final local, so each callback writes
                            // into its own playlist.
                            proceedWithVideos(videos, playlistId);

                        }


                        @Override
                        public void failure(RetrofitError error) {
                            Log.w(TAG, "downloadAllVideos" + error);
                        }
                    });
                }

            }
        }
    }

    /**
     * Merges one playlist's fetched videos into the video table. Videos without an HLS URL are
     * skipped and do not use up a position, and at most 30 are kept: with 40 videos of which 5
     * lack a URL, the first 30 playable ones get positions 0 to 29 and the rest are dropped. A
     * notification is sent when any video is new to the database or when stale rows were deleted.
     */
    private void proceedWithVideos(List<FigaroVideo> videos, long playlistId) {

        int position = 0;
        boolean needToSendNotification = false;
        // One timestamp shared by every row of this pass; the delete below compares rows against
        // it to find the stale ones.
        long lastUpdate = System.currentTimeMillis();
        List<ContentValues> contentValuesList = new ArrayList<>();

        for (FigaroVideo figaroVideo : videos) {

            if (figaroVideo.getHLSURL() != null) {
                figaroVideo.setPosition(position);
                figaroVideo.setLastUpdate(lastUpdate);
                figaroVideo.setPlaylistId(playlistId);

                Cursor cursor = null;
                try {
                    // Looks up an existing row for this video in this playlist so that its _id and
                    // visited flag can be carried over.
                    cursor = getContentResolver().query(DatabaseContract.VideoEntry.CONTENT_URI,
                            new String[]{"_id", "visited"},
                            "suggest_intent_data_id = ? AND playlist_id = ?",
                            new String[]{String.valueOf(figaroVideo.getVideoId()), String.valueOf(playlistId)}, null);

                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        Hashtable<String, String> table = DatabaseHelper.getHashtable(cursor);
                        boolean visited = Utils.getBooleanFromString(table.get("visited"));
                        long videoID = Long.parseLong(table.get("_id"));
                        figaroVideo.setVisited(visited);
                        // Reusing the stored _id makes the replace-on-conflict insert below
                        // overwrite that row instead of adding a second one, and keeps the visited
                        // flag already recorded.
                        figaroVideo.setId(videoID);
                    } else {
                        // No matching row means the video is new, so observers must be told.
                        needToSendNotification = true;
                    }

                } catch (Exception e) {
                    // A failed lookup is handled and the video is still queued, but without the
                    // stored _id or visited flag.
                    Utils.handleException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                contentValuesList.add(figaroVideo.getContentValues());
                position++;

                // keep at most 30 videos per playlist
                if (position >= 30) {
                    break;
                }
            }
        }

        // All inserts, the stale-row delete and the playlist date update run in one transaction,
        // so either all apply or none do.
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(this).getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        try {

            for (ContentValues contentValues : contentValuesList) {
                sqLiteDatabase.insertWithOnConflict("video", "_id", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Removes this playlist's rows whose update_timestamp is not lastUpdate, which are
            // videos absent from this response or beyond the 30 kept.
            int count = sqLiteDatabase.delete("video", "playlist_id = ? AND update_timestamp != ?",
                    new String[]{String.valueOf(playlistId), String.valueOf(lastUpdate)});
            if (count > 0) {
                needToSendNotification = true;
            }

            ContentValues date = new ContentValues();
            date.put("date_updated", System.currentTimeMillis());
            // Records when this playlist's videos were last refreshed.
            sqLiteDatabase.update("playlist", date, "_id = ?", new String[]{String.valueOf(playlistId)});
            sqLiteDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            Utils.handleException(e);
        } finally {
            sqLiteDatabase.endTransaction();
            // Runs in finally, so observers are notified even when the transaction was rolled
            // back.
            if (needToSendNotification) {
                getContentResolver().notifyChange(DatabaseContract.VideoEntry.buildVideoPlaylist(playlistId), null);
            }
        }

    }

    private void downloadFlash() {
        // A null response body writes nothing, and a failure is only logged.
        FigaroRestClient.get().getFlashes(new Callback<ArticlesResponse>() {
            @Override
            public void success(ArticlesResponse articles, Response response) {
                if (articles != null) {
                    proceedWithDownloadedArticles(articles.getArticles());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(TAG, "downloadFlash - failure" + error);
            }

        });
    }

    /**
     * Replaces the article table with the given list in one transaction: each article gets its
     * list index as position and the shared timestamp, then every row with a different timestamp
     * is deleted. Articles use a plain insert with no conflict policy.
     */
    private void proceedWithDownloadedArticles(List<Article> articles) {
        int position = 0;
        long lastUpdate = System.currentTimeMillis();

        SQLiteDatabase sqLiteDatabase = mOpenHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        try {
            for (Article article : articles) {

                article.setPosition(position);
                article.setUpdateTimestamp(lastUpdate);
                sqLiteDatabase.insert("article", null, article.getContentValues());
                position++;
            }
            sqLiteDatabase.delete("article", "update_timestamp != ? ", new String[]{String.valueOf(lastUpdate)});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.handleException(e);
        } finally {
            sqLiteDatabase.endTransaction();
            // The article URI is notified every time, whether or not the transaction committed.
            getContentResolver().notifyChange(DatabaseContract.ArticleEntry.CONTENT_URI, null);
        }
        // Empties the caller's list once its contents are stored.
        articles.clear();
    }

    private void downloadVideosPlaylist() {

        FigaroRestClient.getPlaylists().getVideosPlaylist("tablet", new Callback<PlaylistResponse>() {
            @Override
            public void success(PlaylistResponse videosPlaylists, Response response) {

                long updateTimestamp = System.currentTimeMillis();
                boolean outdatedData = false;
                SQLiteDatabase sqLiteDatabase = mOpenHelper.getWritableDatabase();

                List<ContentValues> contentValuesList = new ArrayList<>();

                List<FigaroPlaylist> videosPlaylistList = videosPlaylists.getPlaylists();

                // Tokens from the response are stored by key in the tokens preferences file; keys
                // absent from this response keep their old values, and apply writes in the
                // background.
                if (videosPlaylists.getTokens() != null) {
                    SharedPreferences.Editor editor = getSharedPreferences("fr.elviza.lefigarotv.tokens", Context.MODE_PRIVATE).edit();
                    for (String s : videosPlaylists.getTokens().keySet()) {
                        editor.putString(s, videosPlaylists.getTokens().get(s));
                    }
                    editor.apply();
                }

                for (FigaroPlaylist figaroPlaylist : videosPlaylistList) {
                    figaroPlaylist.setUpdateTimestamp(updateTimestamp);
                    // Top-level playlists get parent 0, and their sections get the top-level
                    // playlist's id as parent.
                    figaroPlaylist.setParent(0);
                    contentValuesList.add(figaroPlaylist.getContentValues());


                    if (figaroPlaylist.getSections() != null) {

                        long parentCatId = figaroPlaylist.getId();

                        for (FigaroPlaylist figaroChildPlaylist : figaroPlaylist.getSections()) {
                            // Each child is looked up in the database so its stored update date
                            // and id survive the replace; a child not yet stored marks the data as
                            // changed.
                            FigaroPlaylist figaroChildPlaylistFromDatabase = DatabaseProvider.getPlaylist(getApplicationContext(), figaroChildPlaylist.getId());

                            if (figaroChildPlaylistFromDatabase != null) {
                                figaroChildPlaylist.setDateUpdated(figaroChildPlaylistFromDatabase.getDateUpdated());
                                figaroChildPlaylist.setId(figaroChildPlaylistFromDatabase.getId());
                            } else {
                                outdatedData = true;
                            }

                            figaroChildPlaylist.setParent(parentCatId);
                            figaroChildPlaylist.setUpdateTimestamp(updateTimestamp);

                            contentValuesList.add(figaroChildPlaylist.getContentValues());
                        }
                    }
                }

                try {

                    sqLiteDatabase.beginTransaction();

                    for (ContentValues contentValues : contentValuesList) {
                        sqLiteDatabase.insertWithOnConflict("playlist", "_id", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // Deletes every playlist, top-level or child, that was not written in this
                    // pass.
                    int count = sqLiteDatabase.delete("playlist", "update_timestamp != ? ", new String[]{String.valueOf(updateTimestamp)});
                    if (count > 0) {
                        outdatedData = true;
                    }
                    sqLiteDatabase.setTransactionSuccessful();
                } catch (Exception e) {
                    Utils.handleException(e);
                } finally {
                    sqLiteDatabase.endTransaction();
                }
                videosPlaylistList.clear();
                contentValuesList.clear();

                // Observers are told only when a child playlist is new or stale rows were deleted;
                // new top-level playlists alone do not trigger it.
                if (outdatedData)
                    getContentResolver().notifyChange(DatabaseContract.PlaylistEntry.CONTENT_URI, null);

                // Chains into the video refresh, which reads the playlists just written.
                downloadAllVideos();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(TAG, "downloadVideosPlaylist - failure" + error);
                // On failure, observers of the playlist URI are still notified even though nothing
                // was written.
                defaultNotify(DownloadService.VIDEOS_PLAYLIST);
            }
        });
    }

    /**
     * Sends a change notification for the operation's URI without touching data; codes other than
     * VIDEOS_PLAYLIST and FLASHES do nothing.
     */
    private void defaultNotify(int operationId) {
        switch (operationId) {
            case VIDEOS_PLAYLIST:
                getContentResolver().notifyChange(DatabaseContract.PlaylistEntry.CONTENT_URI, null);
                break;
            case FLASHES:
                getContentResolver().notifyChange(DatabaseContract.ArticleEntry.CONTENT_URI, null);
                break;
        }
    }
}
