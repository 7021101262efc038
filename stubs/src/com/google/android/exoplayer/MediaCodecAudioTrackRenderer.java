// Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer: decodes nothing (r1 is not served).
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    public MediaCodecAudioTrackRenderer(HlsSampleSource source) {
        super(source);
    }
}
