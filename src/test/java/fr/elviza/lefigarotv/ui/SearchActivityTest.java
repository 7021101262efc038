/*
 * Robolectric tests of the search screen. Each test empties the shared database, has
 * DownloadService fetch the video playlist from the local CatalogueServer, and waits for 8 rows in
 * the video table before building SearchActivity. Every asynchronous step is awaited through
 * TvHost.relay, which runs the services the app starts and idles the main looper until a condition
 * holds. results() turns the fragment's single result row into a string of video ids, which is
 * compared with PARIS, the ids expected for the query "paris". The first test plays a typed-search
 * result and expects a Search stat for it; the second feeds a spoken result and checks that no
 * Start stat is added.
 */
package fr.elviza.lefigarotv.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;

import fr.elviza.lefigarotv.FigaroTVApplication;
import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseContract;
import fr.elviza.lefigarotv.data.DownloadService;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.host.CatalogueServer;
import fr.elviza.lefigarotv.host.TvHost;
import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;
import fr.elviza.lefigarotv.ui.activities.SearchActivity;
import fr.elviza.lefigarotv.ui.fragments.SearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private CatalogueServer mServer;
    private ActivityController<SearchActivity> mController;
    private SearchFragment mFragment;

    @Before
    public void setUp() throws Exception {
        mServer = TvHost.server();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        TvHost.emptyDatabase();
        // The static counter lives on across tests in the same process, so each test sets it back
        // to zero.
        FigaroTVApplication.sStoppedActivitiesCounter = 0;
        DownloadService.downloadVideosPlaylist(RuntimeEnvironment.getApplication());
        // Waits until the download has filled the video table with 8 rows, so the activity is not
        // built on a partly filled table.
        TvHost.relay(() -> count(resolver) == 8);
        mController = Robolectric.buildActivity(SearchActivity.class).setup();
        mFragment = (SearchFragment) mController.get().getFragmentManager().findFragmentById(R.id.search_fragment);
    }

    private static int count(ContentResolver resolver) {
        try (android.database.Cursor c = resolver.query(DatabaseContract.VideoEntry.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private String results() {
        ObjectAdapter rows = mFragment.getResultsAdapter();
        // Anything but exactly one row gives a text that never equals PARIS, so a relay on
        // results() keeps waiting.
        if (rows.size() != 1)
            return "rows: " + rows.size();
        ObjectAdapter cards = ((ListRow) rows.get(0)).getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < cards.size(); i++)
            s.append(((FigaroVideo) cards.get(i)).getVideoId()).append(' ');
        return s.toString();
    }

    /**
     * The ids carry trailing spaces, as results() builds them, and are in adapter order.
     */
    private static final String PARIS = "4600000000001 4600000000031 ";

    @Test
    public void typedSearchShowsMatchesAndPlaysWithSearchStat() throws Exception {
        mFragment.setSearchQuery("paris", true);
        TvHost.relay(() -> PARIS.equals(results()));
        ListRow row = (ListRow) mFragment.getResultsAdapter().get(0);
        // Clicks the second card, id 4600000000031, as the rows fragment's listener would, and the
        // started intent is then checked for playlist 1764.
        mFragment.getRowsFragment().getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(1), null, row);
        Intent intent = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4600000000031L, intent.getLongExtra("video_id", 0));
        assertEquals(1764L, intent.getLongExtra("playlist_id", 0));
        // The playback activity has to be built for the stat to be sent; the relay then waits for
        // a stats hit labelled with that id.
        Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        TvHost.relay(() -> mServer.getHits("stats").stream().anyMatch(h -> "Video".equals(h.get("category"))
                && "Search".equals(h.get("action")) && "4600000000031".equals(h.get("label"))));
    }

    @Test
    public void voiceSearchShowsMatchesWithoutStartStat() throws Exception {
        long starts = mServer.getHits("stats").stream().filter(h -> "Start".equals(h.get("category"))).count();
        mFragment.startRecognition();
        ShadowActivity.IntentForResult request = shadowOf(mController.get()).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // Pausing and resuming around receiveResult follows Android's order, which delivers the
        // result before onResume.
        mController.pause();
        shadowOf(mController.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("paris"))));
        mController.resume();
        TvHost.relay(() -> PARIS.equals(results()));
        // With no condition, relay returns only after nothing has moved for its quiet period, so a
        // late Start stat would be counted before the comparison.
        TvHost.relay(null);
        assertEquals(starts, mServer.getHits("stats").stream().filter(h -> "Start".equals(h.get("category"))).count());
    }
}
