/*
 * Starts the search screen and the playback screen, passing playback the two ids it needs as long
 * extras.
 */
package fr.elviza.lefigarotv.utils;

import android.app.Activity;
import android.content.Intent;

import fr.elviza.lefigarotv.ui.activities.PlaybackActivity;
import fr.elviza.lefigarotv.ui.activities.SearchActivity;

public class ActivityHelper {

    public static void openSearchActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }

    /**
     * Plays the video of this Brightcove id within the playlist, whose other videos follow.
     */
    public static void openVideoActivity(Activity activity, long videoId, long playlistId) {
        Intent intent = new Intent(activity, PlaybackActivity.class);
        // The extras are keyed by plain strings, so a reader must use the same names and read them
        // as longs.
        intent.putExtra("video_id", videoId);
        intent.putExtra("playlist_id", playlistId);
        activity.startActivity(intent);
    }
}
