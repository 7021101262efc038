// Stand-in for ExoPlayer r1's HlsPlaylist: only the total duration (r1 is not served).
package com.google.android.exoplayer.hls;

public class HlsPlaylist {

    final long mDurationMs;

    HlsPlaylist(long durationMs) {
        mDurationMs = durationMs;
    }
}
