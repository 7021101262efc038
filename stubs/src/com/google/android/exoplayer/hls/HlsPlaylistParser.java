// Stand-in for ExoPlayer r1's HlsPlaylistParser: sums the #EXTINF durations (r1 is not served).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class HlsPlaylistParser implements ManifestParser<HlsPlaylist> {

    private static final String EXTINF = "#EXTINF:";

    @Override
    public HlsPlaylist parse(InputStream inputStream, String contentId) throws IOException {
        // Reads only the #EXTINF durations, summed and rounded to milliseconds, while ExoPlayer
        // r1's parser also builds segments and variants.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        double seconds = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(EXTINF)) {
                int comma = line.indexOf(',');
                String duration = line.substring(EXTINF.length(), comma < 0 ? line.length() : comma);
                seconds += Double.parseDouble(duration.trim());
            }
        }
        return new HlsPlaylist(Math.round(seconds * 1000));
    }
}
