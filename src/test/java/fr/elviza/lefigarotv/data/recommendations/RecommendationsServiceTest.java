/*
 * Robolectric tests of the boot-time recommendation path. Playlists are downloaded into an emptied
 * database, then ACTION_BOOT_COMPLETED is broadcast and the posted notifications are read through
 * Robolectric's NotificationManager shadow. Each notification's fields are checked against the
 * first video of its playlist in the catalogue JSON. The second test broadcasts the same event
 * into an empty database.
 */
package fr.elviza.lefigarotv.data.recommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import fr.elviza.lefigarotv.data.DatabaseProvider;
import fr.elviza.lefigarotv.data.DownloadService;
import fr.elviza.lefigarotv.host.TvHost;
import fr.elviza.lefigarotv.ui.activities.MainActivity;
import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecommendationsServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every notification posted to the application's NotificationManager.
     */
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // Without this, rows kept from earlier tests could yield recommendations in the
        // empty-database test.
        TvHost.emptyDatabase();
    }

    @Test
    public void bootPostsTheFirstVideoOfEachPlaylist() throws Exception {
        JsonObject catalogue = TvHost.server().getCatalogue().getAsJsonObject("brightcove");
        DownloadService.downloadVideosPlaylist(mApp);
        // Three recommendation videos must be stored before the boot event, so that each of the
        // three playlists holding videos can post one.
        TvHost.relay(() -> DatabaseProvider.getRecommendationVideos(mApp).size() == 3);
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast alone triggers the posting; no other call is made.
        TvHost.relay(() -> mNotifications.getAllNotifications().size() == 3);
        Set<String> playlists = new HashSet<>();
        for (Notification n : mNotifications.getAllNotifications()) {
            // The saved intents form a back stack: MainActivity below, then PlaybackActivity for
            // the video.
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            assertEquals(2, stack.length);
            assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
            Intent intent = stack[1];
            // The playlist_id extra, as text, is the key into the catalogue's brightcove object.
            // -1 stands in if it is absent, and that key then fails the lookup.
            String playlist = String.valueOf(intent.getLongExtra("playlist_id", -1));
            JsonObject video = catalogue.getAsJsonObject(playlist).getAsJsonArray("videos").get(0).getAsJsonObject();
            playlists.add(playlist);
            assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(video.get("id").getAsLong(), intent.getLongExtra("video_id", -1));
            assertTrue(intent.getBooleanExtra("recommendation", false));
            assertEquals(video.get("name").getAsString(), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(video.get("shortDescription").getAsString(), n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(video.get("videoStillURL").getAsString(), n.extras.getString(Notification.EXTRA_BACKGROUND_IMAGE_URI));
            assertEquals(Notification.CATEGORY_RECOMMENDATION, n.category);
            assertNotNull(n.getLargeIcon());
        }
        // Three notifications with three distinct playlists means each of those playlists got
        // exactly one.
        assertEquals(Set.of("688400922001", "677769436001", "1629135879001"), playlists);
    }

    @Test
    public void nothingStoredPostsNothing() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // relay is called with no condition before the count, giving the broadcast a chance to
        // post anything.
        TvHost.relay(null);
        assertEquals(0, mNotifications.getAllNotifications().size());
    }
}
