// Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer: decodes nothing (r1 is not served).
package com.google.android.exoplayer;

import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public MediaCodecVideoTrackRenderer(HlsSampleSource source, int videoScalingMode) {
        super(source);
    }
}
