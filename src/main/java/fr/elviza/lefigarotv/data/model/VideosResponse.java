package fr.elviza.lefigarotv.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson target of Brightcove's find_playlist_by_id reply: its "videos" array as FigaroVideo
 * objects.
 */
public class VideosResponse {

    @SerializedName("videos")
    private List<FigaroVideo> mVideos;

    public List<FigaroVideo> getVideos() {
        return mVideos;
    }
}
