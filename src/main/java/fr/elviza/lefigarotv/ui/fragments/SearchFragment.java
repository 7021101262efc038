/*
 * Provides the leanback search screen. Each non-empty query asks DatabaseService to fill the
 * search playlist with matching videos, then makes sure a CursorLoader on that playlist's URI
 * exists. Every load rebuilds one results row of FigaroVideo cards. A click opens playback for
 * that video inside the search playlist, so the other results can follow it.
 */
package fr.elviza.lefigarotv.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseContract;
import fr.elviza.lefigarotv.data.DatabaseHelper;
import fr.elviza.lefigarotv.data.DatabaseService;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.ui.presenters.CardPresenter;
import fr.elviza.lefigarotv.utils.ActivityHelper;

/**
 * In-app search: DatabaseService copies the videos that match the query into the search playlist,
 * whose loader fills the results row.
 */
public class SearchFragment extends android.support.v17.leanback.app.SearchFragment
        implements android.support.v17.leanback.app.SearchFragment.SearchResultProvider,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Any id that is unique within the activity's LoaderManager works.
     */
    private static final int SEARCH_LOADER = 1764;

    /**
     * Holds the single row of results.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Holds the FigaroVideo cards of that row.
     */
    private ArrayObjectAdapter mResultsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        mResultsAdapter = new ArrayObjectAdapter(new CardPresenter());
        // Registering as the provider makes leanback call getResultsAdapter and the two query
        // callbacks.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Other item types are ignored. The Brightcove id and the search playlist id go to
                // playback.
                if (item instanceof FigaroVideo) {
                    ActivityHelper.openVideoActivity(getActivity(), ((FigaroVideo) item).getVideoId(), DatabaseService.SEARCH_PLAYLIST_ID);
                }
            }
        });
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // Leanback shows rows, so it gets the rows adapter and not the card adapter.
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Every edit runs a search, like a submit does.
        return search(newQuery);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return search(query);
    }

    private boolean search(String query) {
        // An empty query returns false and leaves the shown results as they are.
        if (TextUtils.isEmpty(query)) {
            return false;
        }
        // The search playlist is filled before the loader is asked for it.
        DatabaseService.searchVideos(getActivity(), query);
        ((FragmentActivity) getActivity()).getSupportLoaderManager().initLoader(SEARCH_LOADER, null, this);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns all columns of the search playlist's videos, with no selection and in the
        // provider's default order.
        return new CursorLoader(getActivity(), DatabaseContract.VideoEntry.buildVideoPlaylist(DatabaseService.SEARCH_PLAYLIST_ID),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Clearing first means each load replaces the earlier results instead of adding to them.
        mResultsAdapter.clear();
        // A null, closed or empty cursor leaves an empty results row.
        if (data != null && !data.isClosed() && data.moveToFirst()) {
            while (!data.isAfterLast()) {
                // Each row is copied into a FigaroVideo, so the adapter keeps no reference to the
                // cursor.
                mResultsAdapter.add(FigaroVideo.newInstance(DatabaseHelper.getHashtable(data)));
                data.moveToNext();
            }
        }
        // The rows adapter is rebuilt with exactly one row, headed by the search_results string.
        mRowsAdapter.clear();
        mRowsAdapter.add(new ListRow(new HeaderItem(getString(R.string.search_results)), mResultsAdapter));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
