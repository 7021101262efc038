package fr.elviza.lefigarotv.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Gson target of the playlists call: the "playlists" array, with sections nested inside, and the
 * "tokens" object read as a string-to-string map.
 */
public class PlaylistResponse {

    @SerializedName("playlists")
    private List<FigaroPlaylist> mPlaylists;
    @SerializedName("tokens")
    private Map<String, String> mTokens;

    public List<FigaroPlaylist> getPlaylists() {
        return mPlaylists;
    }

    public Map<String, String> getTokens() {
        return mTokens;
    }
}
