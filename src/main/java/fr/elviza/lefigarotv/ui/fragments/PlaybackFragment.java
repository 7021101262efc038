/*
 * Plays a playlist of videos from the local database full-screen, under a leanback overlay with
 * skip and play/pause buttons and a row of the same videos to pick from. The launching intent
 * names the starting video and an optional playlist, and that video's whole playlist becomes
 * mItems, with mCurrentItem as the cursor. Every switch of video goes through updateCurrentVideo,
 * which resets the controls, releases the old player and builds a new Brightcove loader. When that
 * loader's HLS manifest arrives, it creates the ExoPlayer, gives it the video surface and starts
 * playback. Player state callbacks then drive the play/pause icon, the progress ticker and the
 * media session, and the end of an item moves on to the next one.
 */
package fr.elviza.lefigarotv.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.PlaybackOverlayFragment;
import android.support.v17.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.ControlButtonPresenterSelector;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackControlsRowPresenter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import fr.elviza.lefigarotv.R;
import fr.elviza.lefigarotv.data.DatabaseProvider;
import fr.elviza.lefigarotv.data.DatabaseService;
import fr.elviza.lefigarotv.data.DownloadService;
import fr.elviza.lefigarotv.data.Stats;
import fr.elviza.lefigarotv.data.model.FigaroVideo;
import fr.elviza.lefigarotv.ui.presenters.CardPresenter;
import fr.elviza.lefigarotv.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaybackFragment extends PlaybackOverlayFragment implements ExoPlayer.Listener {

    /**
     * The video id is appended directly to this base to form the master playlist URL, which serves
     * both as the manifest address and as the chunk source's base URI.
     */
    private static final String BRIGHTCOVE_HLS_BASE_URL = "http://c.brightcove.com/services/mobile/streaming/index/master.m3u8?videoId=";
    /**
     * Sent as the user agent on both the manifest request and the media chunk requests.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.101 Safari/537.36";
    private static final String TAG = PlaybackFragment.class.getSimpleName();

    /**
     * Shortest gap in milliseconds between progress ticks, used when an interval can be derived
     * from the duration and the view width; DEFAULT_UPDATE_PERIOD is the fallback when either of
     * those is unknown.
     */
    private static final int UPDATE_PERIOD = 16;
    private static final int DEFAULT_UPDATE_PERIOD = 1000;

    private static final int BACKGROUND_TYPE = PlaybackOverlayFragment.BG_LIGHT;

    /**
     * Both ids hold -1 when the intent does not supply them.
     */
    private long mSelectedVideoId, mSelectedPlaylistId;
    private boolean mFromRecommendation;
    /**
     * Videos of the selected video's playlist, in the order the database returns them;
     * mCurrentItem indexes into this list, and next/prev wrap around its ends.
     */
    private List<FigaroVideo> mItems = new ArrayList<>();
    private int mCurrentItem;

    private ArrayObjectAdapter mRowsAdapter;
    private PlaybackControlsRow mPlaybackControlsRow;
    private Handler mHandler;
    private Runnable mRunnable;
    private VideoSurfaceView mVideoView;
    private ExoPlayer mExoPlayer;
    /**
     * Loader for the current item, replaced on every switch; the manifest callbacks compare
     * against it to drop results that belong to an older loader.
     */
    private Brightcove mBrightcove;
    private ProgressBar mProgressBar;
    /**
     * Null until the first manifest has loaded, because only updateMetadata creates it.
     */
    private MediaSession mSession;

    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private ArrayObjectAdapter mPrimaryActionsAdapter;

    private FigaroVideo mSelectedVideo;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // An explicit id extra takes precedence; only when it is absent is a VIEW intent's data
        // parsed, so ".../video/12345" gives 12345. A parse failure leaves -1 and is passed to
        // Utils.handleException.
        mSelectedVideoId = intent.getLongExtra("video_id", -1);

        if (mSelectedVideoId == -1) {
            String action = intent.getAction();
            String data = intent.getDataString();
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                try {
                    mSelectedVideoId = Long.parseLong(data.substring(data.lastIndexOf("/") + 1));
                } catch (Exception e) {
                    Utils.handleException(e);
                }
            }
        }

        mSelectedPlaylistId = intent.getLongExtra("playlist_id", -1);
        mFromRecommendation = intent.getBooleanExtra("recommendation", false);

        // With a playlist id, the lookup is limited to that playlist; otherwise the video is
        // looked up by its id alone.
        if (mSelectedPlaylistId != -1) {
            mSelectedVideo = DatabaseProvider.getVideo(getActivity(), mSelectedVideoId, mSelectedPlaylistId);
        } else {
            mSelectedVideo = DatabaseProvider.getVideo(getActivity(), mSelectedVideoId);
        }

        // An unknown or unparsable id yields null, and the activity closes before any rows,
        // handler or player are set up.
        if (mSelectedVideo == null) {
            getActivity().finish();
        } else {

            mItems = DatabaseProvider.getVideos(getActivity(), mSelectedVideo.getPlaylistId());
            // The loop does not break, so if an id appears twice the last match wins; if nothing
            // matches, mCurrentItem stays 0.
            for (int j = 0; j < mItems.size(); j++) {
                if (mSelectedVideoId == mItems.get(j).getVideoId()) {
                    mCurrentItem = j;
                }
            }
            // Posts the progress ticker's runnable; created here, on the thread that runs this
            // callback.
            mHandler = new Handler();
            setBackgroundType(BACKGROUND_TYPE);
            setFadingEnabled(true);
            // setupRows ends in updateCurrentVideo, so loading the first video starts here, which
            // is why mItems and mCurrentItem must already be set.
            setupRows();
            setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
                @Override
                public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                           RowPresenter.ViewHolder rowViewHolder, Row row) {
                }
            });
            setOnItemViewClickedListener(new OnItemViewClickedListener() {
                @Override
                public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                          RowPresenter.ViewHolder rowViewHolder, Row row) {
                    if (item instanceof FigaroVideo) {
                        FigaroVideo newVideo = (FigaroVideo) item;
                        // The clicked card is matched by getId, not by video id, and each match
                        // switches to that item and restarts loading.
                        for (int i = 0; i < mItems.size(); i++) {
                            if (mItems.get(i).getId() == newVideo.getId()) {
                                mCurrentItem = i;
                                updateCurrentVideo();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holding the video surface and spinner is inflated first, and the overlay's
        // own view is added last so the controls draw above the video.
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.fragment_brightcove, container, false);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mVideoView = mainView.findViewById(R.id.brightcove_video_view);
        mProgressBar = mainView.findViewById(R.id.progress);
        mainView.addView(view);
        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mExoPlayer != null) {
            // requestVisibleBehind asks to keep playing behind another activity; if that is
            // refused, playback pauses. With no player, the request is withdrawn instead.
            if (!getActivity().requestVisibleBehind(true)) {
                mExoPlayer.setPlayWhenReady(false);
            }
        } else {
            getActivity().requestVisibleBehind(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mExoPlayer != null) {
            // A player found idle after resuming is rebuilt by reloading the current item from its
            // manifest.
            if (mExoPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE) {
                updateCurrentVideo();
            }
        }
    }

    /**
     * Builds a category/label/video-id stat: with playlist 7, not from a recommendation, and video
     * id 42, it sends ("Video", "7", "42"). The search playlist replaces the label with "Search",
     * and no playlist id sends "ExternalSearch" with label "-1".
     */
    private void sendStat() {
        if (mSelectedPlaylistId != -1) {
            if (mFromRecommendation) {
                Stats.sendStat("Recommendation", String.valueOf(mSelectedPlaylistId), String.valueOf(mItems.get(mCurrentItem).getVideoId()));
            } else {
                if (mSelectedPlaylistId == DatabaseService.SEARCH_PLAYLIST_ID) {
                    Stats.sendStat("Video", "Search", String.valueOf(mItems.get(mCurrentItem).getVideoId()));
                } else {
                    Stats.sendStat("Video", String.valueOf(mSelectedPlaylistId), String.valueOf(mItems.get(mCurrentItem).getVideoId()));
                }
            }
        } else {
            Stats.sendStat("ExternalSearch", String.valueOf(mSelectedPlaylistId), String.valueOf(mItems.get(mCurrentItem).getVideoId()));
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The end of an item advances with wraparound, so the list keeps looping.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            next();
        }
        // Once buffering starts, the duration is written to the controls row, which is row 0, and
        // the spinner is hidden.
        if (playbackState == ExoPlayer.STATE_BUFFERING) {
            if (mExoPlayer != null) {
                mPlaybackControlsRow.setTotalTime((int) mExoPlayer.getDuration());
                mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
                mProgressBar.setVisibility(View.GONE);
            }
        }
        // In the ready state, playWhenReady is mirrored onto the ticker, the play/pause icon and
        // the session state.
        if (playbackState == ExoPlayer.STATE_READY) {
            if (playWhenReady) {
                startProgressAutomation();
                start();
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
                updatePlaybackState(PlaybackState.STATE_PLAYING);
            } else {
                stopProgressAutomation();
                pause();
                mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
                updatePlaybackState(PlaybackState.STATE_PAUSED);
            }
            notifyChanged(mPlayPauseAction);
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        //do nothing
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only the session state changes here; the overlay and the spinner are left as they are.
        updatePlaybackState(PlaybackState.STATE_STOPPED);
    }

    /**
     * Shows only the title of the FigaroVideo bound to the controls row.
     */
    static class DescriptionPresenter extends AbstractDetailsDescriptionPresenter {

        @Override
        protected void onBindDescription(ViewHolder vh, Object item) {
            FigaroVideo video = (FigaroVideo) item;
            vh.getTitle().setText(video.getTitle());
        }

    }

    public void playPausePressed() {
        if (mPlayPauseAction != null) {
            // An icon showing PLAY means playback is paused, so the press starts it; the icon
            // itself flips later, in onPlayerStateChanged, once the player reports the change.
            if (mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PLAY) {
                start();
            } else {
                pause();
            }
        }
    }

    private void setupRows() {

        // Maps each row class to its presenter; the controls row is added first, at index 0, which
        // several methods rely on when they notify range (0, 1).
        ClassPresenterSelector ps = new ClassPresenterSelector();

        PlaybackControlsRowPresenter playbackControlsRowPresenter = new PlaybackControlsRowPresenter(
                new DescriptionPresenter());

        playbackControlsRowPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            public void onActionClicked(Action action) {
                // Actions are matched by id against the three action objects kept in fields.
                if (action.getId() == mPlayPauseAction.getId()) {
                    playPausePressed();
                } else if (action.getId() == mSkipNextAction.getId()) {
                    next();
                } else if (action.getId() == mSkipPreviousAction.getId()) {
                    prev();
                }
            }
        });

        ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);
        ps.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(ps);

        addPlaybackControlsRow();
        addOtherRows();

        setAdapter(mRowsAdapter);
    }

    private void addPlaybackControlsRow() {

        // The title of the row's item is overwritten by updateCurrentVideo on every switch.
        mPlaybackControlsRow = new PlaybackControlsRow(mSelectedVideo);
        mRowsAdapter.add(mPlaybackControlsRow);

        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);

        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(getActivity());
        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(getActivity());

        // The order of these adds sets the button order from left to right.
        mPrimaryActionsAdapter.add(mSkipPreviousAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(mSkipNextAction);

        updateCurrentVideo();
    }

    private void notifyChanged(Action action) {
        ArrayObjectAdapter adapter = mPrimaryActionsAdapter;
        // Does nothing if the action is not in the adapter.
        if (adapter.indexOf(action) >= 0) {
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(action), 1);
        }
    }

    private void updateCurrentVideo() {
        // The row keeps the same item object and only its title is replaced, so the description
        // presenter shows the new title after row 0 is notified.
        if (mPlaybackControlsRow.getItem() != null) {
            FigaroVideo video = (FigaroVideo) mPlaybackControlsRow.getItem();
            video.setTitle(mItems.get(mCurrentItem).getTitle());
        }

        // The icon resets to PLAY and the total time to 0 until the new player reports buffering
        // or ready; the spinner stays visible until buffering starts or the manifest fails.
        mPlayPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
        notifyChanged(mPlayPauseAction);

        mPlaybackControlsRow.setTotalTime(0);
        mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
        mProgressBar.setVisibility(View.VISIBLE);

        // The old loader and player are released before the new loader is built, so callbacks from
        // the old loader fail the identity check and only one player is alive at a time.
        releaseResources();
        mBrightcove = new Brightcove();

        // A stat is sent on every switch before playback begins, including the reload in onResume.
        sendStat();
    }

    private void addOtherRows() {

        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenter());

        // Uses the same list as mItems, so a clicked card can be mapped back to its index by id.
        for (FigaroVideo item : mItems) {
            listRowAdapter.add(item);
        }

        HeaderItem header = new HeaderItem(0, getString(R.string.related_movies));
        mRowsAdapter.add(new ListRow(header, listRowAdapter));
    }

    private int getUpdatePeriod() {
        // Aims for one tick per pixel of width: 600000 ms over 1920 px gives 312 ms, while 10000
        // ms over 1920 px gives 5, which is raised to 16. No view, an unknown duration or a zero
        // width gives 1000.
        return getView() == null || mPlaybackControlsRow.getTotalTime() <= 0 || getView().getWidth() == 0
                ? DEFAULT_UPDATE_PERIOD : Math.max(UPDATE_PERIOD, mPlaybackControlsRow.getTotalTime() / getView().getWidth());
    }

    private void startProgressAutomation() {
        // Any earlier ticker is cancelled first, so only one runnable is ever posted.
        stopProgressAutomation();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The period is recomputed on each tick, so it adapts once the total time becomes
                // known.
                int updatePeriod = getUpdatePeriod();
                int currentTime = 0;
                if (mExoPlayer != null) {
                    currentTime = (int) mExoPlayer.getCurrentPosition();
                }
                mPlaybackControlsRow.setCurrentTime(currentTime);
                // The runnable reschedules itself until stopProgressAutomation removes it.
                mHandler.postDelayed(this, updatePeriod);
            }
        };
        mHandler.postDelayed(mRunnable, getUpdatePeriod());
    }

    private class Brightcove {
        /**
         * Fetches and parses the master playlist for the item that was current when this loader
         * was constructed.
         */
        ManifestFetcher<HlsPlaylist> mPlaylistFetcher;

        public Brightcove() {
            loadBrightcove();
        }

        private void loadBrightcove() {
            HlsPlaylistParser hlsPlaylistParser = new HlsPlaylistParser();

            mPlaylistFetcher = new ManifestFetcher<>(hlsPlaylistParser, "HLS",
                    BRIGHTCOVE_HLS_BASE_URL + mItems.get(mCurrentItem).getVideoId(), USER_AGENT);
            // Makes a single load, with callbacks delivered on the looper of a Handler created on
            // this thread.
            mPlaylistFetcher.singleLoad(new Handler().getLooper(), new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                @Override
                public void onManifest(String s, HlsPlaylist hlsPlaylist) {
                    // A load for a video that was skipped or left starts nothing.
                    if (mBrightcove != Brightcove.this) {
                        return;
                    }
                    // Data flows from a metered URI data source, to an adaptive HLS chunk source,
                    // to one sample source shared by the video and audio renderers.
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    DataSource dataSource = new UriDataSource(USER_AGENT, bandwidthMeter);

                    HlsChunkSource hlsChunkSource = new HlsChunkSource(dataSource, BRIGHTCOVE_HLS_BASE_URL + mItems.get(mCurrentItem).getVideoId()
                            , hlsPlaylist, bandwidthMeter, null, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
                    HlsSampleSource hlsSampleSource = new HlsSampleSource(hlsChunkSource, true, 3);

                    TrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(hlsSampleSource, android.media.MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(hlsSampleSource);

                    // The renderer count of 2 matches the two renderers passed to prepare.
                    mExoPlayer = ExoPlayer.Factory.newInstance(2);
                    mExoPlayer.prepare(videoRenderer, audioRenderer);
                    // The surface from the inflated video view is handed to the video renderer as
                    // a message.
                    mExoPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mVideoView.getHolder().getSurface());
                    // State changes reach onPlayerStateChanged through this listener;
                    // releaseResources removes it before releasing the player.
                    mExoPlayer.addListener(PlaybackFragment.this);

                    DownloadService.sendBrightcoveStat(getActivity(), String.valueOf(mItems.get(mCurrentItem).getVideoId()), mItems.get(mCurrentItem).getPubId());

                    // Playback starts once the player is ready, which arrives as a READY state
                    // change with playWhenReady set.
                    mExoPlayer.setPlayWhenReady(true);

                    // The media session is created only here, so updatePlaybackState does nothing
                    // before the first manifest has loaded.
                    updateMetadata();
                }

                @Override
                public void onManifestError(String s, IOException e) {
                    // Applies the same staleness check as onManifest before reporting the error.
                    if (mBrightcove != Brightcove.this) {
                        return;
                    }
                    Utils.handleException(e);
                    // The spinner is hidden and a toast is shown; no player is created for this
                    // item.
                    mProgressBar.setVisibility(View.GONE);
                    Utils.showToast(getActivity(), 1);
                }
            });
        }


        public void releaseResources() {
            if (mPlaylistFetcher != null) {
                // Stops the fetcher so it does no further loading for this loader.
                mPlaylistFetcher.disable();
            }
        }
    }

    private void next() {
        // Wraps at the ends: with 5 items, next from index 4 goes to 0, and prev from 0 goes to 4.
        mCurrentItem++;
        if (mCurrentItem >= mItems.size()) {
            mCurrentItem = 0;
        }
        updateCurrentVideo();
    }

    private void prev() {
        mCurrentItem--;
        if (mCurrentItem < 0) {
            mCurrentItem = mItems.size() - 1;
        }
        updateCurrentVideo();
    }

    private void stopProgressAutomation() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    public void onStop() {
        // The ticker is removed so it does not keep updating the row while the fragment is
        // stopped.
        stopProgressAutomation();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * The loader is disabled and cleared before the player is released, so a pending manifest
     * callback fails the identity check.
     */
    public void releaseResources() {
        if (mBrightcove != null) {
            mBrightcove.releaseResources();
            mBrightcove = null;
        }
        if (mExoPlayer != null) {
            mExoPlayer.removeListener(this);
            mExoPlayer.release();
            mExoPlayer = null;
        }

        if (mSession != null) {
            // The session is released, but the field still refers to it until createMediaSession
            // replaces it on the next load.
            mSession.release();
        }
    }

    public void start() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (mExoPlayer != null) {
            mExoPlayer.setPlayWhenReady(false);
        }
    }

    private class MediaSessionCallback extends MediaSession.Callback {
    }

    /**
     * Any previous session is released before a new one is made; exceptions go to
     * Utils.handleException.
     */
    private void createMediaSession() {
        try {
            if (mSession != null) {
                mSession.release();
            }
            mSession = new MediaSession(getActivity(), getString(R.string.app_name));
            mSession.setCallback(new MediaSessionCallback());
            // Declares that the session handles media buttons and transport controls; its callback
            // overrides nothing, so MediaSession.Callback's defaults apply.
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
        } catch (Exception e) {
            Utils.handleException(e);
        }
    }

    private void updatePlaybackState(int state) {
        if (mSession != null) {
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(getAvailableActions(state));
            // Without a player, no state is set on the builder, and only the available actions are
            // published.
            if (mExoPlayer != null) {
                stateBuilder.setState(state, mExoPlayer.getCurrentPosition(), 1.0f);
            }
            mSession.setPlaybackState(stateBuilder.build());
        }
    }

    private long getAvailableActions(int state) {
        // Play, play-from-media-id and play-from-search are always advertised, and pause only
        // while playing.
        long actions = PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackState.ACTION_PLAY_FROM_SEARCH
                | PlaybackState.ACTION_PLAY;
        if (state == PlaybackState.STATE_PLAYING) {
            actions |= PlaybackState.ACTION_PAUSE;
        }
        return actions;
    }

    private void updateMetadata() {
        createMediaSession();

        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        FigaroVideo video = mItems.get(mCurrentItem);
        String title = video.getTitle();

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, video.getDescription());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, video.getImage());

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name));

        // The artwork loads asynchronously at 500x500, and the metadata reaches the session only
        // when the bitmap is ready, so if the image never loads, the title and subtitle are not
        // published either.
        Glide.with(this)
                .load(Uri.parse(video.getImage()))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(500, 500) {

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
                        mSession.setMetadata(metadataBuilder.build());
                    }
                });
    }
}
