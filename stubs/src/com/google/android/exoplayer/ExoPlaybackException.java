// Stand-in for ExoPlayer r1's ExoPlaybackException: only the type (r1 is not served).
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
}
