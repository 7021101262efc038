/*
 * Robolectric tests of PlaybackActivity on playlist 677769436001. Each one first downloads the
 * playlists and waits for that playlist's three videos. A test opens the activity on one video,
 * then drives the fragment's controls, related row and key events. Playback is judged by the
 * play/pause action's index; server hits judge the stats and metrics. Private fragment fields are
 * read by reflection, and MediaSession is shadowed so that its metadata can be read.
 */
package fr.elviza.lefigarotv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.support.v17.leanback.widget.PlaybackControlsRow.PlayPauseAction.PAUSE;
import static android.support.v17.leanback.widget.PlaybackControlsRow.PlayPauseAction.PLAY;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.BaseOnItemViewClickedListener;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackControlsRowPresenter;
import android.view.KeyEvent;
import android.view.View;

import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseContract;
import fr.elviza.lefigarotv.data.DatabaseProvider;
import fr.elviza.lefigarotv.data.DownloadService;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.host.CatalogueServer;
import fr.elviza.lefigarotv.host.TvHost;
import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;
import fr.elviza.lefigarotv.ui.fragments.PlaybackFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackActivityTest.MetadataShadow.class)
public class PlaybackActivityTest {
    /**
     * The playlist used throughout, kept as text because it doubles as a JSON key and as the stats
     * action.
     */
    private static final String LIST = "677769436001";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private CatalogueServer mServer;
    private PlaybackActivity mActivity;
    private PlaybackFragment mFragment;
    private PlaybackControlsRow mRow;

    // The platform keeps no metadata here: hand it to the controller that the test reads.
    @Implements(MediaSession.class)
    public static class MetadataShadow extends ShadowMediaSession {
        /**
         * The MediaSession this shadow stands for, whose controller receives the metadata.
         */
        @RealObject private MediaSession mReal;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            ((ShadowMediaController) Shadow.extract(mReal.getController())).setMetadata(metadata);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TvHost.server();
        TvHost.emptyDatabase();
        DownloadService.downloadVideosPlaylist(mContext);
        // Playback needs the three stored videos of the playlist before any activity starts.
        TvHost.relay(() -> DatabaseProvider.getVideos(mContext, Long.parseLong(LIST)).size() == 3);
    }

    // A field of video i of the playlist, from the catalogue.
    private String v(int i, String name) {
        return mServer.getCatalogue().getAsJsonObject("brightcove").getAsJsonObject(LIST).getAsJsonArray("videos")
                .get(i).getAsJsonObject().get(name).getAsString();
    }

    /**
     * Whether any hit of the kind at or after index from has every key/value pair; pairs
     * alternates key and value.
     */
    private boolean hit(String kind, int from, String... pairs) {
        return mServer.getHits(kind).stream().skip(from).anyMatch(h -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!pairs[i + 1].equals(h.get(pairs[i]))) return false;
            }
            return true;
        });
    }

    /**
     * Reads a private field. getDeclaredField searches only cls itself, so cls must be the class
     * that declares the field.
     */
    private static Object field(Class<?> cls, Object object, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /**
     * Opens video 1 of the playlist and waits until the play/pause action sits at PAUSE, meaning
     * playback is running.
     */
    private void start(boolean recommendation) throws Exception {
        Intent intent = new Intent(mContext, PlaybackActivity.class).putExtra("video_id", Long.parseLong(v(1, "id")))
                .putExtra("playlist_id", Long.parseLong(LIST)).putExtra("recommendation", recommendation);
        mActivity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        mFragment = (PlaybackFragment) mActivity.getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
        mRow = (PlaybackControlsRow) mFragment.getAdapter().get(0);
        TvHost.relay(() -> playPause() == PAUSE);
    }

    /**
     * Primary actions by index: 1 is play/pause; below, 0 steps back and 2 steps forward through
     * the playlist, wrapping at both ends.
     */
    private Action action(int i) {
        return (Action) mRow.getPrimaryActionsAdapter().get(i);
    }

    private int playPause() {
        return ((PlaybackControlsRow.MultiAction) action(1)).getIndex();
    }

    private void assertShows(int i) {
        assertEquals(v(i, "name"), ((FigaroVideo) mRow.getItem()).getTitle());
    }

    // Runs a switch, then waits for video i's stat and playback.
    private void switchTo(int i, Runnable action) throws Exception {
        // Only stat hits logged after this point count for the switch.
        int from = mServer.getHits("stats").size();
        action.run();
        TvHost.relay(() -> hit("stats", from, "category", "Video", "action", LIST, "label", v(i, "id")) && playPause() == PAUSE);
        assertShows(i);
    }

    @Test
    public void playsTheVideoOfThePlaylist() throws Exception {
        // Both logs are counted before start, so only hits from this playback match.
        int metrics = mServer.getHits("metrics").size(), stats = mServer.getHits("stats").size();
        start(false);
        assertShows(1);
        // The row's total time equals the catalogue's length for video 1.
        assertEquals(Integer.parseInt(v(1, "length")), mRow.getTotalTime());
        // The related row holds all three videos of the playlist.
        assertEquals(3, ((ListRow) mFragment.getAdapter().get(1)).getAdapter().size());
        TvHost.relay(() -> hit("metrics", metrics, "video", v(1, "id"), "account", v(1, "publisherId"))
                && hit("stats", stats, "category", "Video", "action", LIST, "label", v(1, "id")));
        // The session is private to the fragment; the shadow above copies its metadata onto the
        // controller.
        MediaSession session = (MediaSession) field(PlaybackFragment.class, mFragment, "mSession");
        TvHost.relay(() -> session.getController().getMetadata() != null);
        MediaMetadata metadata = session.getController().getMetadata();
        assertEquals(v(1, "name"), metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));
    }

    @Test
    public void controlsRelatedRowAndEndSwitchVideos() throws Exception {
        start(false);
        OnActionClickedListener controls = ((PlaybackControlsRowPresenter) mFragment.getAdapter().getPresenter(mRow))
                .getOnActionClickedListener();
        // Clicking play/pause turns PAUSE into PLAY, and each media key press toggles it again.
        controls.onActionClicked(action(1));
        assertEquals(PLAY, playPause());
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key));
        assertEquals(PAUSE, playPause());
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key));
        assertEquals(PLAY, playPause());

        ListRow related = (ListRow) mFragment.getAdapter().get(1);
        // This listener field is declared on leanback's PlaybackFragment, not on the app's
        // subclass, so that class is passed.
        BaseOnItemViewClickedListener cards = (BaseOnItemViewClickedListener) field(
                android.support.v17.leanback.app.PlaybackFragment.class, mFragment, "mExternalItemClickedListener");
        // Clicking the first related card moves from video 1 to video 0.
        switchTo(0, () -> cards.onItemClicked(null, related.getAdapter().get(0), null, related));
        Runnable tick = (Runnable) field(PlaybackFragment.class, mFragment, "mRunnable");
        // Stepping back from video 0 wraps to video 2.
        switchTo(2, () -> controls.onActionClicked(action(0)));
        // The progress tick captured while video 0 played must no longer be pending after the
        // switch.
        assertFalse(((Handler) field(PlaybackFragment.class, mFragment, "mHandler")).hasCallbacks(tick));
        // Skipping video 0 before its stream list arrives: one player, for video 1, starts.
        TvHost.relay(null);
        // Counted after the settle above, so the count holds only the next switch.
        int metrics = mServer.getHits("metrics").size();
        // Two forward steps from video 2 wrap to 0, then land on 1; only video 1's player should
        // send a metrics hit.
        switchTo(1, () -> { controls.onActionClicked(action(2)); controls.onActionClicked(action(2)); });
        TvHost.relay(null);
        assertEquals(1, mServer.getHits("metrics").size() - metrics);
        // Advancing the clock by video 1's length ends it, and playback moves on to video 2.
        switchTo(2, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(v(1, "length")))));
    }

    @Test
    public void streamListErrorHidesTheSpinnerAndSaysSo() throws Exception {
        // A video that the server no longer streams.
        ContentValues values = new ContentValues();
        // Changes video 1's id in the database so the activity requests a stream list for an
        // unknown video.
        values.put("suggest_intent_data_id", 4600000000099L);
        mContext.getContentResolver().update(DatabaseContract.VideoEntry.CONTENT_URI, values,
                "suggest_intent_data_id = ?", new String[]{v(1, "id")});
        mActivity = Robolectric.buildActivity(PlaybackActivity.class, new Intent(mContext, PlaybackActivity.class)
                .putExtra("video_id", 4600000000099L).putExtra("playlist_id", Long.parseLong(LIST))).setup().get();
        View spinner = mActivity.findViewById(R.id.progress);
        // The spinner must end hidden rather than stay up after the failed request.
        TvHost.relay(() -> spinner.getVisibility() == View.GONE);
        assertEquals(mContext.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recommendationStat() throws Exception {
        int stats = mServer.getHits("stats").size();
        start(true);
        // Opening from a recommendation sends a stat with category Recommendation instead of
        // Video.
        TvHost.relay(() -> hit("stats", stats, "category", "Recommendation", "action", LIST, "label", v(1, "id")));
    }
}
