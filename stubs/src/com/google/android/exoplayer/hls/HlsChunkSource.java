// Stand-in for ExoPlayer r1's HlsChunkSource: only keeps the playlist (r1 is not served).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

public class HlsChunkSource {

    public static final int ADAPTIVE_MODE_SPLICE = 1;

    final HlsPlaylist mPlaylist;

    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
        mPlaylist = playlist;
    }
}
