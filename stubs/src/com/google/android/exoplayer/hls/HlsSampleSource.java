// Stand-in for ExoPlayer r1's HlsSampleSource: only gives the duration (r1 is not served).
package com.google.android.exoplayer.hls;

public class HlsSampleSource {

    private final HlsChunkSource mChunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, boolean frameAccurate, int rendererCount) {
        mChunkSource = chunkSource;
    }

    public long getDurationMs() {
        return mChunkSource.mPlaylist.mDurationMs;
    }
}
