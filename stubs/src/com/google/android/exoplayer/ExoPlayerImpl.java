// Stand-in for ExoPlayer r1's player: clock-driven, no decoding or drawing (r1 is not served).
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Runnable mEnd = () -> setState(STATE_ENDED);
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private long mDurationMs;
    // Position at clock time mPositionTimeMs; moves only while READY and playing.
    private long mPositionMs;
    private long mPositionTimeMs;

    @Override
    public void prepare(TrackRenderer... renderers) {
        // Only the first renderer's duration is read and no media is loaded. States advance
        // through PREPARING, BUFFERING and READY on main-looper posts, whereas ExoPlayer r1
        // prepares on its own playback thread.
        mDurationMs = renderers[0].mSource.getDurationMs();
        mPositionMs = 0;
        setState(STATE_PREPARING);
        mHandler.post(() -> setState(STATE_BUFFERING));
        mHandler.post(() -> setState(STATE_READY));
    }

    @Override
    public void sendMessage(TrackRenderer renderer, int messageType, Object message) {
        // Nothing is drawn, so the surface is not needed.
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            savePosition();
            mPlayWhenReady = playWhenReady;
            scheduleEnd();
            if (mState == STATE_READY || mState == STATE_BUFFERING) {
                notifyListeners();
            }
        }
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (mState != STATE_READY || !mPlayWhenReady) {
            return mPositionMs;
        }
        return Math.min(mDurationMs, mPositionMs + SystemClock.elapsedRealtime() - mPositionTimeMs);
    }

    private void setState(int state) {
        savePosition();
        mState = state;
        if (state == STATE_ENDED) {
            mPositionMs = mDurationMs;
        }
        scheduleEnd();
        notifyListeners();
    }

    private void savePosition() {
        mPositionMs = getCurrentPosition();
        mPositionTimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEnd() {
        mHandler.removeCallbacks(mEnd);
        if (mState == STATE_READY && mPlayWhenReady) {
            mHandler.postDelayed(mEnd, mDurationMs - mPositionMs);
        }
    }

    /**
     * This stub never calls onPlayWhenReadyCommitted or onPlayerError, unlike ExoPlayer r1.
     */
    private void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }
}
