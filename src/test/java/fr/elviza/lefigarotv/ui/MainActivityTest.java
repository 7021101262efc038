/*
 * Robolectric tests of MainActivity. They cover the browse rows and card clicks, the rotating
 * flash banner, and how many "Start" stats are sent as the activity comes and goes. Rows are
 * compared as one compact string built from the fragment's adapter, and TvHost.relay is given the
 * string the rows must reach. The stat test drives the main and playback activity controllers in
 * an interleaved lifecycle order.
 */
package fr.elviza.lefigarotv.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.*;
import android.os.Looper;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.widget.TextView;

import fr.elviza.lefigarotv.Commons;
import fr.elviza.lefigarotv.FigaroTVApplication;
import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseContract;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.host.CatalogueServer;
import fr.elviza.lefigarotv.host.TvHost;
import fr.elviza.lefigarotv.ui.activities.MainActivity;
import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;
import fr.elviza.lefigarotv.ui.fragments.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.*;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CatalogueServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TvHost.server();
        TvHost.emptyDatabase();
        // The counter is static, so values left by earlier tests would change whether this test's
        // activities count as coming to the front.
        FigaroTVApplication.sStoppedActivitiesCounter = 0;
    }

    /**
     * Renders rows as "Header:id id ;" using each video id modulo 100, so 4600000000031 shows as
     * 31.
     */
    private static String rows(ObjectAdapter rows) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            s.append(row.getHeaderItem().getName()).append(':');
            for (int j = 0; j < row.getAdapter().size(); j++)
                s.append(((FigaroVideo) row.getAdapter().get(j)).getVideoId() % 100).append(' ');
            s.append(';');
        }
        return s.toString();
    }

    /**
     * Expected rows after download, in order; Économie and Sport stay empty.
     */
    private static final String ROWS = "À la une:1 2 ;Politique:1 11 12 ;Économie:;Cinéma:31 32 33 ;Sport:;";

    @Test
    public void browseRowsCardsAndBack() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The activity starts the download itself; this waits until every row shows its videos.
        TvHost.relay(() -> ROWS.equals(rows(fragment.getAdapter())));
        // Index 3 is Cinéma, whose first card is video 4600000000031.
        ListRow cinema = (ListRow) fragment.getAdapter().get(3);
        FigaroVideo video = (FigaroVideo) cinema.getAdapter().get(0);
        assertEquals("Un festival du court métrage s'installe à Paris", video.getTitle());

        // Clicking the card must start PlaybackActivity with that video's id and its row's
        // playlist id.
        fragment.getOnItemViewClickedListener().onItemClicked(null, video, null, cinema);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4600000000031L, intent.getLongExtra("video_id", 0));
        assertEquals(1629135879001L, intent.getLongExtra("playlist_id", 0));

        // With one playlist less, each row again shows its own playlist's videos.
        activity.getContentResolver().delete(DatabaseContract.PlaylistEntry.CONTENT_URI, "name = ?", new String[]{"À la une"});
        // The expected string drops everything up to the first ';', which is the À la une row.
        TvHost.relay(() -> ROWS.substring(ROWS.indexOf(';') + 1).equals(rows(fragment.getAdapter())));

        // Hiding the headers first means the first back press has headers to return to.
        fragment.startHeadersTransition(false);
        TvHost.relay(() -> !fragment.isShowingHeaders() && !fragment.isInHeadersTransition());
        // The first back press brings the headers back and keeps the activity open; only the
        // second one finishes it.
        activity.onBackPressed();
        assertTrue(fragment.isShowingHeaders() || fragment.isInHeadersTransition());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void flashBanner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = activity.findViewById(R.id.flash_list_text);
        TextView hour = activity.findViewById(R.id.flash_list_hour);
        TvHost.relay(() -> text.getText().length() > 0);
        // Titles and times are listed in feed order. Index 0 uses the super-highlight background,
        // and indices 1 and 2 use the highlight text colour and bold.
        String[] titles = {"Le trafic", "Alerte : vigilance", "Le gouvernement"};
        String[] times = {"14:05", "13:40", "12:15"};
        int[] backgrounds = {R.color.flash_list_normal_background, R.color.flash_list_normal_background,
                R.color.flash_list_normal_super_highlight_background};
        int[] colors = {R.color.flash_list_text_normal, R.color.flash_list_text_highlight,
                R.color.flash_list_text_super_highlight};
        // The first check expects flash 1. Each 10-second idle then moves to the next flash,
        // wrapping from 2 to 0 and back to 1.
        for (int i : new int[]{1, 2, 0, 1}) {
            assertTrue(text.getText().toString().startsWith(titles[i]));
            // The +01:00 time is shown in the device zone as "HH'h'mm"; in UTC, 14:05 gives
            // "13h05".
            assertEquals(DateTimeFormatter.ofPattern("HH'h'mm").format(OffsetDateTime.parse("2026-12-17T"
                    + times[i] + ":00+01:00").atZoneSameInstant(ZoneId.systemDefault())), hour.getText().toString());
            assertEquals(activity.getColor(backgrounds[i]),
                    ((ColorDrawable) activity.getFlashView().getBackground()).getColor());
            assertEquals(activity.getColor(colors[i]), text.getCurrentTextColor());
            // Only index 0 is expected without bold; a null typeface also counts as not bold.
            assertEquals(i > 0, text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD);
            assertEquals(Commons.FLASH_COLORS[i],
                    ((ShapeDrawable) activity.findViewById(R.id.flash_logo).getBackground()).getPaint().getColor());
            assertEquals(24, activity.findViewById(R.id.flash_logo).getBackground().getIntrinsicWidth()); // 12dp at xhdpi
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    }

    /**
     * Counts every stat hit in the log with category Start, not only new ones.
     */
    private long starts() {
        return mServer.getHits("stats").stream().filter(h -> "Start".equals(h.get("category"))).count();
    }

    @Test
    public void startStatOnlyOnComingToFront() throws Exception {
        // Settles pending work first, so that n leaves out earlier hits.
        TvHost.relay(null);
        long n = starts();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TvHost.relay(() -> starts() == n + 1);
        var hits = mServer.getHits("stats");
        assertEquals("Main", hits.get(hits.size() - 1).get("label"));
        // A full stop and restart brings the activity back to the front and sends a second Start.
        main.pause().stop().restart().resume();
        TvHost.relay(() -> starts() == n + 2);

        MainFragment fragment = (MainFragment) main.get().getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        TvHost.relay(() -> ROWS.equals(rows(fragment.getAdapter())));
        ListRow row = (ListRow) fragment.getAdapter().get(0);
        fragment.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(0), null, row);
        // Mirrors a switch to playback: main pauses, playback sets up, and only then does main
        // stop.
        main.pause();
        ActivityController<PlaybackActivity> playback = Robolectric.buildActivity(PlaybackActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        main.stop();
        playback.get().onBackPressed();
        playback.pause();
        // On return, main restarts and resumes before playback stops and is destroyed. The app
        // never leaves the front, so no third Start is expected.
        main.restart().resume();
        playback.stop().destroy();
        TvHost.relay(null);
        assertEquals(n + 2, starts());
    }
}
