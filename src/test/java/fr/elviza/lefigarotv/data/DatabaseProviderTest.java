/*
 * Tests the content provider behind DatabaseContract through Robolectric's ContentResolver. List
 * URIs must serve insert, bulk insert, query, update, delete and getType. Id and video/playlist
 * URIs may only be read, and their writes are refused. An observer of the video list must hear one
 * notice per changing call. Global search suggestions are checked end to end: a download fills the
 * tables, then TvHost.relay waits until playing a suggested video sends the expected requests to
 * the CatalogueServer.
 */
package fr.elviza.lefigarotv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import fr.elviza.lefigarotv.data.DatabaseContract.ArticleEntry;
import fr.elviza.lefigarotv.data.DatabaseContract.PlaylistEntry;
import fr.elviza.lefigarotv.data.DatabaseContract.VideoEntry;
import fr.elviza.lefigarotv.host.CatalogueServer;
import fr.elviza.lefigarotv.host.TvHost;
import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    /**
     * The URI global search queries. getType must return SearchManager.SUGGEST_MIME_TYPE for it.
     */
    private static final Uri SUGGEST = Uri.parse("content://fr.elviza.lefigarotv/search_suggest_query");
    private ContentResolver mResolver;
    private CatalogueServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TvHost.server();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The counts below assume every table is empty when a test starts.
        TvHost.emptyDatabase();
    }

    /**
     * Pairs the arguments as key then value: cv("a", "1", "b", "2") gives {a="1", b="2"}, and an
     * odd count throws. Values are text, and SQLite stores numeric text in INTEGER columns as
     * numbers.
     */
    private static ContentValues cv(String... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put(kv[i], kv[i + 1]);
        }
        return values;
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private long hits(String kind, Map<String, String> want) {
        // A hit counts when it contains every wanted pair, and extra parameters are ignored:
        // Map.of("video", id) also matches a hit that carries an account.
        return mServer.getHits(kind).stream().filter(hit -> hit.entrySet().containsAll(want.entrySet())).count();
    }

    @Test
    public void listUrisServeEveryOperation() {
        String[][] tables = { { "article", "title" }, { "playlist", "name" }, { "video", "suggest_text_1" } };
        for (String[] t : tables) {
            Uri uri = DatabaseContract.BASE_CONTENT_URI.buildUpon().appendPath(t[0]).build();
            // The returned URI ends in the new row id, which the delete below uses.
            long id = ContentUris.parseId(mResolver.insert(uri, cv(t[1], "a")));
            // The two identical rows are both stored, because nothing makes these columns unique.
            assertEquals(2, mResolver.bulkInsert(uri, new ContentValues[] { cv(t[1], "b"), cv(t[1], "b") }));
            assertEquals(3, count(uri));
            // Only the two "b" rows match and become "c", so the result is 2, and deleting the "a"
            // row by its id then leaves 2 rows.
            assertEquals(2, mResolver.update(uri, cv(t[1], "c"), t[1] + " = ?", new String[] { "b" }));
            assertEquals(1, mResolver.delete(uri, "_id = ?", new String[] { String.valueOf(id) }));
            assertEquals(2, count(uri));
            assertEquals("vnd.android.cursor.dir/fr.elviza.lefigarotv/" + t[0], mResolver.getType(uri));
        }
    }

    @Test
    public void idUrisReadOnlyTypesAndErrors() {
        Uri video = mResolver.insert(VideoEntry.CONTENT_URI, cv("playlist_id", "7"));
        Uri article = mResolver.insert(ArticleEntry.CONTENT_URI, cv("title", "t"));
        // Three values with _id 5, 5 and 6 give 2: the repeated 5 is not counted, and playlist/5
        // later returns exactly one row.
        assertEquals(2, mResolver.bulkInsert(PlaylistEntry.CONTENT_URI,
                new ContentValues[] { cv("_id", "5"), cv("_id", "5"), cv("_id", "6") }));
        Class<UnsupportedOperationException> refused = UnsupportedOperationException.class;
        String item = "vnd.android.cursor.item/fr.elviza.lefigarotv/";
        // video/playlist/7 reports the list type of videos, even though it ends in a number.
        Object[][] cases = { { article, item + "article" }, { PlaylistEntry.buildPlaylistUri(5), item + "playlist" },
                { video, item + "video" }, { VideoEntry.buildVideoPlaylist(7), "vnd.android.cursor.dir/fr.elviza.lefigarotv/video" } };
        for (Object[] k : cases) {
            Uri uri = (Uri) k[0];
            assertEquals(1, count(uri));
            assertEquals(k[1], mResolver.getType(uri));
            // Every write to these URIs must throw UnsupportedOperationException; only query and
            // getType are served.
            assertThrows(refused, () -> mResolver.insert(uri, cv("_id", "9")));
            assertThrows(refused, () -> mResolver.bulkInsert(uri, new ContentValues[] { cv("_id", "9") }));
            assertThrows(refused, () -> mResolver.update(uri, cv("position", "1"), null, null));
            assertThrows(refused, () -> mResolver.delete(uri, null, null));
        }
        // An unknown playlist gives an empty cursor, not an error.
        assertEquals(0, count(VideoEntry.buildVideoPlaylist(8)));
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, mResolver.getType(SUGGEST));
        assertThrows(refused,
                () -> mResolver.query(Uri.parse("content://fr.elviza.lefigarotv/video/playlist/x"), null, null, null, null));
        // Suggestion queries take their word from selectionArgs, as the last test shows, so null
        // args must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(SUGGEST, null, null, null, null));
    }

    @Test
    public void listObserverHearsEveryChange() {
        int[] heard = { 0 };
        Uri uri = VideoEntry.CONTENT_URI;
        // notifyForDescendants is false, so only notices for the list URI itself count. With a
        // null handler, onChange runs directly, which is why the counts are checked with no wait.
        mResolver.registerContentObserver(uri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                heard[0]++;
            }
        });
        mResolver.insert(uri, cv("position", "0"));
        mResolver.bulkInsert(uri, new ContentValues[] { cv("position", "0") });
        assertEquals(2, heard[0]);
        // An update that matches no row must send no notice.
        mResolver.update(uri, cv("position", "1"), "_id = -1", null);
        assertEquals(2, heard[0]);
        // Updating both rows sends one notice in all, not one per row.
        mResolver.update(uri, cv("position", "1"), null, null);
        assertEquals(3, heard[0]);
        mResolver.delete(uri, null, null);
        assertEquals(4, heard[0]);
    }

    @Test
    public void globalSearchSuggestsOnceAndPlaysPick() throws Exception {
        DownloadService.downloadVideosPlaylist(RuntimeEnvironment.getApplication());
        // Waits until the download has stored 8 video rows.
        TvHost.relay(() -> count(VideoEntry.CONTENT_URI) == 8);
        List<String> ids = new ArrayList<>();
        try (Cursor c = mResolver.query(SUGGEST, null, null, new String[] { "PARIS" }, null)) {
            // The suggestion columns must come exactly in this order, with no _id column.
            assertEquals("suggest_intent_data_id,suggest_text_1,suggest_text_2,suggest_result_card_image,"
                    + "suggest_content_type,suggest_production_year", String.join(",", c.getColumnNames()));
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        // Sorting makes the check independent of row order; exactly these two ids must come back,
        // with no repeat.
        ids.sort(null);
        assertEquals(Arrays.asList("4600000000001", "4600000000031"), ids);

        String id = ids.get(0);
        // Baselines are taken before playback, so earlier hits are not counted.
        long stats = hits("stats", Map.of("category", "ExternalSearch", "label", id));
        long views = hits("metrics", Map.of("video", id));
        // The data URI ends in the Brightcove id, the value of suggest_intent_data_id, not in a
        // row _id.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://fr.elviza.lefigarotv/video/" + id));
        Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        // Waits until playback has sent a new ExternalSearch stat labelled with this id and a
        // Brightcove view event for it.
        TvHost.relay(() -> hits("stats", Map.of("category", "ExternalSearch", "label", id)) > stats
                && hits("metrics", Map.of("video", id)) > views);
    }
}
