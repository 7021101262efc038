// Stand-in for ExoPlayer r1's DataSource: only the type (r1 is not served).
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
