// Stand-in for ExoPlayer r1's UriDataSource: reads nothing (r1 is not served).
package com.google.android.exoplayer.upstream;

public class UriDataSource implements DataSource {

    public UriDataSource(String userAgent, DefaultBandwidthMeter listener) {
    }
}
