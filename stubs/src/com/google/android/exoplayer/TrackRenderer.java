// Stand-in for ExoPlayer r1's TrackRenderer: holds the source of the duration (r1 is not served).
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public abstract class TrackRenderer {

    final HlsSampleSource mSource;

    TrackRenderer(HlsSampleSource source) {
        mSource = source;
    }
}
