// Stand-in for ExoPlayer r1's parser interface for ManifestFetcher (r1 is not served).
package com.google.android.exoplayer.util;

import java.io.IOException;
import java.io.InputStream;

public interface ManifestParser<T> {

    T parse(InputStream inputStream, String contentId) throws IOException;
}
