/*
 * Robolectric tests that call DownloadService entry points against the catalogue server from
 * TvHost and check what lands in the content provider and in the server's recorded hits. Each test
 * starts from an emptied database. Each download or stat call is followed by TvHost.relay with a
 * condition on the provider or on the hit log. Only then are rows read back through the rows
 * helper, as pipe-joined strings in a fixed column order. The last test edits the server's
 * catalogue JSON in place, so it restores the catalogue's top-level entries in a finally block.
 */
package fr.elviza.lefigarotv.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.elviza.lefigarotv.host.CatalogueServer;
import fr.elviza.lefigarotv.host.TvHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Short aliases for the article, playlist and video tables queried by every test.
     */
    private static final Uri ART = DatabaseContract.ArticleEntry.CONTENT_URI;
    private static final Uri PL = DatabaseContract.PlaylistEntry.CONTENT_URI;
    private static final Uri VID = DatabaseContract.VideoEntry.CONTENT_URI;

    private CatalogueServer mServer;
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        // The server is fetched on each run, and its catalogue is what the download calls read.
        mServer = TvHost.server();
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // Wiping the tables here lets the row counts awaited in each test start from zero.
        TvHost.emptyDatabase();
    }

    /**
     * Renders each row as its columns joined by '|', for example "688400922001|1" for _id and
     * parent. Columns are split on commas, so they must be listed without spaces. The first column
     * must not be null, since the StringBuilder constructor rejects null, while later null columns
     * append as "null".
     */
    private List<String> rows(Uri uri, String columns, String where, String order) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion in the caller later throws.
        try (Cursor c = mResolver.query(uri, columns.split(","), where, null, order)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append('|').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Returns the first recorded hit of the given kind, at or after index from, whose entries
     * match every key/value pair; returns null if none matches. pairs alternates key, value, so an
     * odd length overflows the array, and no pairs matches the first hit from index from.
     */
    private Map<String, String> hit(String kind, int from, String... pairs) {
        List<Map<String, String>> hits = mServer.getHits(kind);
        for (Map<String, String> hit : hits.subList(from, hits.size())) {
            boolean all = true;
            for (int i = 0; i < pairs.length; i += 2) {
                // &= keeps testing after a mismatch, and a missing key gives null, which the
                // expected value never equals.
                all &= pairs[i + 1].equals(hit.get(pairs[i]));
            }
            if (all) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Passing "" waits until count playlists have a positive date_updated. A clause such as " AND
     * parent = 1" is appended right after "> 0" and narrows that set.
     */
    private void downloadPlaylists(String updated, int count) throws Exception {
        DownloadService.downloadVideosPlaylist(mContext);
        TvHost.relay(() -> rows(PL, "_id", "date_updated > 0" + updated, null).size() == count);
    }

    /**
     * Videos of one playlist, ordered by their position column.
     */
    private List<String> videos(long playlistId, String columns) {
        return rows(VID, columns, "playlist_id = " + playlistId, "position");
    }

    @Test
    public void downloadsPlaylistsAndTheirVideos() throws Exception {
        // Seven playlist rows are stored, but only three get a positive date_updated; those three
        // are the playlists whose videos are checked below.
        downloadPlaylists("", 3);
        // Ordered by parent, then position: the two parent-0 rows, then three children of 1, then
        // two of 2.
        assertEquals(asList("1|0", "2|0", "688400922001|1", "677769436001|1", "677769436002|1",
                "1629135879001|2", "1629135879002|2"), rows(PL, "_id,parent", null, "parent, position"));
        assertEquals(asList("4600000000001|0", "4600000000002|1"),
                videos(688400922001L, "suggest_intent_data_id,position"));
        assertEquals(asList("4600000000001|0", "4600000000011|1", "4600000000012|2"),
                videos(677769436001L, "suggest_intent_data_id,position"));
        assertEquals(asList("4600000000031|0", "4600000000032|1", "4600000000033|2"),
                videos(1629135879001L, "suggest_intent_data_id,position"));
        // Économie's token is wrong and Sport has none, though the catalogue holds videos for both.
        assertTrue(videos(677769436002L, "_id").isEmpty());
        assertTrue(videos(1629135879002L, "_id").isEmpty());
    }

    @Test
    public void downloadsFlashesInOrder() throws Exception {
        DownloadService.downloadFlashes(mContext);
        // Waiting on the row count alone, then reading all columns in position order.
        TvHost.relay(() -> rows(ART, "_id", null, null).size() == 3);
        List<String> rows = rows(ART, "position,importance,flash_type,date_created,title", null, "position");
        assertEquals(3, rows.size());
        // Prefixes only: stored titles run longer, and the alert keeps its raw markup. Position,
        // importance and flash_type all equal the row index here.
        String[] starts = {"0|0|0|2026-12-17T14:05:00+0100|Le trafic ferroviaire",
                "1|1|1|2026-12-17T13:40:00+0100|<b>Alerte</b> : vigilance",
                "2|2|2|2026-12-17T12:15:00+0100|Le gouvernement annonce"};
        for (int i = 0; i < 3; i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith(starts[i]));
        }
    }

    @Test
    public void sendsStat() throws Exception {
        // Hits already logged are skipped by starting the search at the current count.
        int from = mServer.getHits("stats").size();
        Stats.sendStat("Start", "Start", "Main");
        TvHost.relay(() -> hit("stats", from, "category", "Start", "action", "Start", "label", "Main") != null);
    }

    @Test
    public void sendsViewMetrics() throws Exception {
        int from = mServer.getHits("metrics").size();
        // Taken before the call, so the reported time must fall between this and the moment after
        // the hit arrives.
        long start = System.currentTimeMillis();
        DownloadService.sendBrightcoveStat(mContext, "4600000000011", "1234567890001");
        String[] pairs = {"event", "video_view", "video", "4600000000011", "account", "1234567890001"};
        TvHost.relay(() -> hit("metrics", from, pairs) != null);
        long time = Long.parseLong(hit("metrics", from, pairs).get("time"));
        assertTrue(time >= start && time <= System.currentTimeMillis());
    }

    @Test
    public void refreshCapsVideosKeepsVisitedAndDropsWhatIsGone() throws Exception {
        JsonObject catalogue = mServer.getCatalogue();
        // A string snapshot, taken before any edit, from which the finally block rebuilds the
        // catalogue.
        String saved = catalogue.toString();
        try {
            downloadPlaylists("", 3);
            ContentValues values = new ContentValues();
            values.put("visited", 1);
            // Exactly one video row, 4600000000011, is marked visited; the refresh must keep that
            // flag.
            assertEquals(1, mResolver.update(VID, values, "suggest_intent_data_id = 4600000000011", null));
            values = new ContentValues();
            values.put("date_updated", 0);
            // Resetting date_updated to 0 on every playlist makes the later wait pass only once
            // the refresh has rewritten them.
            mResolver.update(PL, values, null, null);

            JsonObject media = catalogue.getAsJsonObject("brightcove");
            JsonArray many = new JsonArray();
            for (int i = 0; i < 35; i++) {
                // Reparsing the first video's text gives an independent copy, so setting its id
                // does not alter the shared first element. This yields 35 videos with ids
                // 4700000000000 to 4700000000034.
                JsonObject video = new JsonParser().parse(media.getAsJsonObject("688400922001")
                        .getAsJsonArray("videos").get(0).toString()).getAsJsonObject();
                video.addProperty("id", 4700000000000L + i);
                many.add(video);
            }
            media.getAsJsonObject("688400922001").add("videos", many);
            // Removes the third video, 4600000000012, from 677769436001's list.
            media.getAsJsonObject("677769436001").getAsJsonArray("videos").remove(2);
            // Removes the first section of the second playlist entry; the final assertion shows
            // 1629135879001 gone from the table.
            catalogue.getAsJsonObject("playlists").getAsJsonArray("playlists").get(1).getAsJsonObject()
                    .getAsJsonArray("sections").remove(0);
            // Two playlists under parent 1 must be rewritten before the checks run.
            downloadPlaylists(" AND parent = 1", 2);

            List<String> capped = videos(688400922001L, "position,suggest_intent_data_id");
            // 35 videos offered, 30 kept: the first 30 in catalogue order, at positions 0 to 29.
            assertEquals(30, capped.size());
            for (int i = 0; i < 30; i++) {
                assertEquals(i + "|" + (4700000000000L + i), capped.get(i));
            }
            // 4600000000011 keeps visited = 1, 4600000000001 stays 0, and 4600000000012 is gone.
            assertEquals(asList("4600000000001|0", "4600000000011|1"),
                    videos(677769436001L, "suggest_intent_data_id,visited"));
            // Ordered numerically by _id; 1629135879001 is dropped while its sibling 1629135879002
            // stays.
            assertEquals(asList("1", "2", "677769436001", "677769436002", "688400922001", "1629135879002"),
                    rows(PL, "_id", null, "_id"));
        } finally {
            // Puts each saved top-level entry back on the same catalogue object, undoing the edits
            // even when an assertion failed.
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(saved).getAsJsonObject().entrySet()) {
                catalogue.add(e.getKey(), e.getValue());
            }
        }
    }
}
