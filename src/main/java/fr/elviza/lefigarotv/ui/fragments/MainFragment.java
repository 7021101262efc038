/*
 * Builds the main browse screen out of three kinds of cursor loaders. Loader 7000 reads the
 * playlists and makes one row for each, then restarts loader 8000+i to fill row i with that
 * playlist's videos. Loader 3000 reads flash articles into a list that a Handler cycles through on
 * the activity's bottom view every 10 seconds, while the fragment is resumed. mPlaylistIds turns a
 * video loader id back into a playlist id, and mPlaylistMap turns that id into its row. Clicking a
 * video card opens playback for it.
 */
package fr.elviza.lefigarotv.ui.fragments;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elviza.lefigarotv.Commons;
import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseContract;
import fr.elviza.lefigarotv.data.DatabaseHelper;
import fr.elviza.lefigarotv.data.DownloadService;
import fr.elviza.lefigarotv.data.model.Article;
import fr.elviza.lefigarotv.data.model.FigaroPlaylist;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.ui.activities.MainActivity;
import fr.elviza.lefigarotv.ui.presenters.CardPresenter;
import fr.elviza.lefigarotv.utils.ActivityHelper;
import fr.elviza.lefigarotv.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main page browser
 */
public class MainFragment extends BrowseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Delay in milliseconds between two flash changes.
     */
    private static final long FLASH_TIME_INTERVAL = 10000;

    private ArrayObjectAdapter mRowsAdapter;

    /**
     * Rebuilt on each playlist load; used to route each video cursor to its row.
     */
    private Map<Long, ListRow> mPlaylistMap = new HashMap<>();
    /**
     * Static, so other code can read it. This class only adds entries, keyed by playlist id.
     */
    public static Map<Long, String> sPlaylistTokens = new HashMap<>();

    private List<Article> mFlashes = new ArrayList<>();
    /**
     * Index of the flash on screen. makeUpdate advances it before drawing, so with three flashes
     * the first draws show index 1, then 2, then 0.
     */
    private int mCurrentFlash = 0;
    private View mFlashLayout;

    /**
     * Slot i holds the playlist id for loader 8000+i. There are 200 slots, so indexes 0 to 199 are
     * valid.
     */
    private long[] mPlaylistIds = new long[200];

    private Handler mFlashHandler = new Handler();
    private Runnable mFlashRunnable = new Runnable() {
        @Override
        public void run() {
            makeUpdate();
        }
    };

    /**
     * Columns read for flash articles; they are sorted by position in onCreateLoader.
     */
    private static final String[] PROJECTION = {"_id",
            "title",
            "date_created",
            "importance",
            "position",
            "flash_type"};

    /**
     * Formats a creation time such as 14:05 as "14h05".
     */
    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH'h'mm");

    CardPresenter mCardPresenter;

    // Handler fires every FLASH_TIME_INTERVAL ms
    private void makeUpdate() {
        // The next run is scheduled before anything else, so the rotation keeps going even when
        // nothing can be drawn. Removing the pending run first keeps calls from onResume and
        // onLoadFinished from starting a second chain.
        mFlashHandler.removeCallbacks(mFlashRunnable);
        mFlashHandler.postDelayed(mFlashRunnable, FLASH_TIME_INTERVAL);
        // Drawing is skipped when the view is gone, the fragment is detached or no flashes are
        // loaded.
        if (this.getView() != null && !isDetached() && mFlashes.size() != 0) {
            mCurrentFlash++;
            // Wraps around: with 3 flashes the index goes 1, 2, then back to 0.
            if (mCurrentFlash >= mFlashes.size())
                mCurrentFlash = 0;
            displayFlash(mFlashes.get(mCurrentFlash));
        }
    }

    /**
     * Styles the bottom view from the flash's importance, then sets its hour, its title and a
     * colored oval for its type.
     */
    private void displayFlash(Article flash) {
        int importance = flash.getImportance();

        int viewBackgroundColor, hourBackgroundColor, hourTextColor;
        int titleTextColor;
        Resources resources = getActivity().getResources();
        // The creation date is passed to Date as epoch milliseconds.
        String sText = HOUR_FORMAT.format(new Date(flash.getDateCreated()));
        String title = flash.getTitle();

        TextView hourTextView = mFlashLayout.findViewById(R.id.flash_list_hour);
        TextView titleTextView = mFlashLayout.findViewById(R.id.flash_list_text);
        ImageView logoView = mFlashLayout.findViewById(R.id.flash_logo);

        Utils.applyRegularFont(hourTextView);
        Utils.applyRegularFont(titleTextView);

        int hourTypeface;
        int titleTypeface;

        // Importance 1 gives bold text on the normal background, 2 gives the super-highlight
        // colors in bold, and any other value gives plain text in normal colors.
        switch (importance) {
            case 1:
                viewBackgroundColor = R.color.flash_list_normal_background;
                hourBackgroundColor = R.color.flash_list_hour_normal_background;
                hourTextColor = R.color.flash_list_hour_normal;
                hourTypeface = Typeface.BOLD;
                titleTextColor = R.color.flash_list_text_highlight;
                titleTypeface = Typeface.BOLD;
                break;
            case 2:
                viewBackgroundColor = R.color.flash_list_normal_super_highlight_background;
                hourBackgroundColor = R.color.flash_list_hour_super_highlight_background;
                hourTextColor = R.color.flash_list_hour_super_highlight;
                hourTypeface = Typeface.BOLD;
                titleTextColor = R.color.flash_list_text_super_highlight;
                titleTypeface = Typeface.BOLD;
                break;
            default:
                viewBackgroundColor = R.color.flash_list_normal_background;
                hourBackgroundColor = R.color.flash_list_hour_normal_background;
                hourTextColor = R.color.flash_list_hour_normal;
                hourTypeface = Typeface.NORMAL;
                titleTextColor = R.color.flash_list_text_normal;
                titleTypeface = Typeface.NORMAL;
                break;
        }
        mFlashLayout.setBackgroundColor(resources.getColor(viewBackgroundColor));

        hourTextView.setBackgroundColor(resources.getColor(hourBackgroundColor));
        hourTextView.setTextColor(resources.getColor(hourTextColor));
        hourTextView.setTypeface(null, hourTypeface);
        hourTextView.setText(sText);

        titleTextView.setTextColor(resources.getColor(titleTextColor));
        titleTextView.setTypeface(null, titleTypeface);
        // The title is parsed as HTML, so markup in it is rendered and not shown as text.
        titleTextView.setText(Html.fromHtml(title));

        logoView.setVisibility(View.VISIBLE);
        // The flash type is used as an index into Commons.FLASH_COLORS, so it must fall inside
        // that array.
        logoView.setBackground(
                Utils.getOvalDrawable(getActivity(),
                        Commons.FLASH_COLORS[flash.getFlashType()]));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires that this fragment is hosted by MainActivity.
        mFlashLayout = ((MainActivity)getActivity()).getFlashView();
        setupUIElements();
        setupEventListeners();
        // The rows adapter must exist before the loaders start, because onLoadFinished clears it
        // and fills it.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        mCardPresenter = new CardPresenter();
        setAdapter(mRowsAdapter);
        // Downloads are requested each time the activity is created; the loaders below read what
        // is already stored.
        DownloadService.downloadVideosPlaylist(getActivity());
        DownloadService.downloadFlashes(getActivity());
        ((FragmentActivity)getActivity()).getSupportLoaderManager().initLoader(7000, null, this);
        ((FragmentActivity)getActivity()).getSupportLoaderManager().initLoader(3000, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the flash timer and draws the next flash at once if any are loaded.
        makeUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the rotation so no views are changed while the screen is paused.
        mFlashHandler.removeCallbacks(mFlashRunnable);
    }

    private void setupUIElements() {
        setBadgeDrawable(getActivity().getResources().getDrawable(
                R.drawable.inapp_logo, null));
        setTitle(getString(R.string.app_name)); // Badge, when set, takes precedent
        // over title
        setHeadersState(HEADERS_ENABLED);
        // Back is not handled by the browse fragment itself; MainActivity.onBackPressed moves to
        // the headers instead.
        setHeadersTransitionOnBackEnabled(false);

        // set fastLane (or headers) background color
        setBrandColor(getResources().getColor(R.color.left_tab_background));
        // set search icon color
        setSearchAffordanceColor(getResources().getColor(R.color.search_opaque));

        BackgroundManager backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setDrawable(getActivity().getResources().getDrawable(R.drawable.app_background, null));
    }

    private void setupEventListeners() {
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.openSearchActivity(getActivity());
            }
        });
        setOnItemViewClickedListener(new ItemViewClickedListener());
    }

    /**
     * Maps a loader id to a query: 3000 reads flashes and 7000 reads playlists whose parent is not
     * 0, both by position. An id of 8000 or more reads the videos of the playlist in slot id-8000,
     * so loader 8002 reads mPlaylistIds[2]. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 3000) // flashes loader
            loader = new CursorLoader(getActivity(),
                    DatabaseContract.ArticleEntry.CONTENT_URI, PROJECTION, null, null, "position");
        else if (id == 7000) // playlist loader
            loader = new CursorLoader(getActivity(),
                    DatabaseContract.PlaylistEntry.CONTENT_URI, null, "parent != ?",
                    new String[]{String.valueOf(0L)}, "position");
        else if (id >= 8000) // one video loader per playlist row
            return new CursorLoader(getActivity(), DatabaseContract.VideoEntry.buildVideoPlaylist(mPlaylistIds[id - 8000]),
                    null, null, null, "position");
        return loader;
    }

    /**
     * Routes each finished cursor by loader id into rows, flashes or the videos of one row. Each
     * one copies the cursor rows into model objects and logs any exception without rethrowing.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 7000) {
            // Clearing before the null check means a null cursor leaves the screen with no rows;
            // every playlist load rebuilds the rows from scratch.
            mPlaylistMap.clear();
            mRowsAdapter.clear();
            if (data == null)
                return;
            try {
                if (!data.isClosed() && data.moveToFirst()) {
                    int i = 0;
                    while (!data.isAfterLast()) {
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(mCardPresenter);
                        FigaroPlaylist playlist = FigaroPlaylist.newInstance(DatabaseHelper.getHashtable(data));
                        HeaderItem header = new HeaderItem(playlist.getId(), playlist.getName());
                        ListRow listRow = new ListRow(header, listRowAdapter);
                        mRowsAdapter.add(listRow);
                        mPlaylistMap.put(playlist.getId(), listRow);
                        // Each playlist's getTokenFromAES value is stored under its id in the
                        // shared static map.
                        sPlaylistTokens.put(playlist.getId(), playlist.getTokenFromAES());
                        // The row index i is both the slot and the loader id offset.
                        // restartLoader, unlike initLoader, makes a reused id such as 8000+i run a
                        // fresh query for the playlist now in slot i.
                        mPlaylistIds[i] = playlist.getId();
                        ((FragmentActivity) getActivity()).getSupportLoaderManager().restartLoader(8000 + i++,
                                null, this);
                        data.moveToNext();
                    }
                }
            } catch (Exception ex) {
                Utils.handleException(ex);
            }
        } else if (loader.getId() == 3000) {
            try {
                // The list is replaced only when the cursor has rows, so an empty result keeps the
                // flashes already shown.
                if (data != null && !data.isClosed() && data.moveToFirst()) {
                    mFlashes.clear();
                    while (!data.isAfterLast()) {
                        Article flash = Article.newInstance(DatabaseHelper.getHashtable(data));
                        mFlashes.add(flash); // store the flashes in a list
                        data.moveToNext();
                    }
                    // The index carries over from the old list and wraps: an old index of 4 with 3
                    // new flashes becomes 5, which is past the end, so 0 is shown.
                    makeUpdate(); // display a flash right away
                }
            } catch (Exception ex) {
                Utils.handleException(ex);
            }
        } else { // video rows
            if (data == null)
                return;
            try {
                // The slot is read when this cursor arrives, so it gives the playlist that now
                // owns index id-8000.
                long playlistId = mPlaylistIds[loader.getId() - 8000];

                // If no row exists for this playlist, the cursor is ignored. An empty cursor also
                // leaves the row's earlier videos in place, because the clear happens only inside
                // this check.
                if (!data.isClosed() && data.moveToFirst() && mPlaylistMap.get(playlistId) != null) {
                    ListRow listRow = mPlaylistMap.get(playlistId);
                    ArrayObjectAdapter listRowAdapter = (ArrayObjectAdapter) listRow.getAdapter();
                    listRowAdapter.clear();
                    while (!data.isAfterLast()) {
                        FigaroVideo video = FigaroVideo.newInstance(DatabaseHelper.getHashtable(data));
                        listRowAdapter.add(video);
                        data.moveToNext();
                    }
                }
            } catch (Exception ex) {
                Utils.handleException(ex);
            }
        }
    }

    /**
     * Nothing to release: each cursor is copied into model objects in onLoadFinished and is not
     * kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Only FigaroVideo items react to a click; they open playback with their video id and playlist
     * id.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof FigaroVideo) {
                FigaroVideo video = (FigaroVideo) item;
                ActivityHelper.openVideoActivity(getActivity(), video.getVideoId(), video.getPlaylistId());
            }
        }
    }

}
