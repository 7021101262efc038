// Stand-in for ExoPlayer r1's ManifestFetcher: one HTTP load on a thread (r1 is not served).
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each singleLoad call fetches the URL on a new thread over HttpURLConnection with the given user
 * agent, parses the body, and posts the manifest or the IOException through a handler on the given
 * looper.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onManifest(String contentId, T manifest);

        void onManifestError(String contentId, IOException e);
    }

    private final ManifestParser<T> mParser;
    private final String mContentId;
    private final String mManifestUrl;
    private final String mUserAgent;

    public ManifestFetcher(ManifestParser<T> parser, String contentId, String manifestUrl, String userAgent) {
        mParser = parser;
        mContentId = contentId;
        mManifestUrl = manifestUrl;
        mUserAgent = userAgent;
    }

    public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
        Handler handler = new Handler(callbackLooper);
        new Thread(() -> {
            try {
                T manifest = load();
                handler.post(() -> callback.onManifest(mContentId, manifest));
            } catch (IOException e) {
                handler.post(() -> callback.onManifestError(mContentId, e));
            }
        }).start();
    }

    // Stops refreshes, which this stand-in never makes; a single load still calls back.
    public void disable() {
    }

    private T load() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mManifestUrl).openConnection();
        connection.setRequestProperty("User-Agent", mUserAgent);
        try (InputStream inputStream = connection.getInputStream()) {
            return mParser.parse(inputStream, mContentId);
        } finally {
            connection.disconnect();
        }
    }
}
