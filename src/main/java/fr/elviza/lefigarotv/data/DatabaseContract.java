/*
 * Builds the content URIs of the app's provider from one authority. Tables are reached as
 * base/article, base/playlist and base/video, a row as table/id, and one playlist's videos as
 * video/playlist/id.
 */
package fr.elviza.lefigarotv.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The URIs of DatabaseProvider.
 */
public class DatabaseContract {

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://fr.elviza.lefigarotv");

    public static final class ArticleEntry {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("article").build();

        public static Uri buildArticleUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class PlaylistEntry {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("playlist").build();

        public static Uri buildPlaylistUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class VideoEntry {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("video").build();

        public static Uri buildVideoUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * video/playlist/&lt;playlistId&gt;: the videos of one playlist.
         */
        public static Uri buildVideoPlaylist(long playlistId) {
            return CONTENT_URI.buildUpon().appendPath("playlist").appendPath(String.valueOf(playlistId)).build();
        }

        public static long getPlaylistFromUri(Uri uri) {
            // For that URI the path segments are [video, playlist, 7], so index 2 holds the id. A
            // shorter path throws IndexOutOfBoundsException, and a segment that is not a number
            // throws NumberFormatException.
            return Long.parseLong(uri.getPathSegments().get(2));
        }
    }
}
