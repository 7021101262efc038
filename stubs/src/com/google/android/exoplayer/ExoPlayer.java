// Stand-in for ExoPlayer r1's ExoPlayer interface (r1 is not served).
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {
        /**
         * rendererCount is ignored in this stub, while ExoPlayer r1's factory builds the player
         * for that many renderers.
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl();
        }
    }

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void prepare(TrackRenderer... renderers);

    void sendMessage(TrackRenderer renderer, int messageType, Object message);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void release();

    void setPlayWhenReady(boolean playWhenReady);

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();
}
