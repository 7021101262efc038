// Stand-in for ExoPlayer r1's DefaultBandwidthMeter: measures nothing (r1 is not served).
package com.google.android.exoplayer.upstream;

public class DefaultBandwidthMeter {
}
