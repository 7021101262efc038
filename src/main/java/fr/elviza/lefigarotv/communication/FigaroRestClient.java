/*
 * Wraps the app's four web services as Retrofit interfaces: the app's own API for flashes and
 * playlists, Brightcove's media API for a playlist's videos, Brightcove's view tracker, and the
 * stats service. Each interface has one lazily built instance, created on the first call to its
 * getter from the matching base URL in Commons and reused after that. The getters are synchronized
 * on the class, so two threads asking at once still share a single instance. Every call takes a
 * Callback and returns nothing, so its result arrives only through that callback.
 */
package fr.elviza.lefigarotv.communication;

import fr.elviza.lefigarotv.Commons;
import fr.elviza.lefigarotv.data.model.ArticlesResponse;
import fr.elviza.lefigarotv.data.model.PlaylistResponse;
import fr.elviza.lefigarotv.data.model.VideosResponse;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * The web services of the app. Calls are asynchronous: Retrofit runs them on its own threads and
 * calls back on the main thread.
 */
public class FigaroRestClient {

    /**
     * Each field stays null until its getter first runs, and is read and written only under the
     * class lock.
     */
    private static FigaroService sFigaroService;
    private static BrightcoveService sBrightcoveService;
    private static BrightcoveMetricsService sBrightcoveMetricsService;
    private static StatsService sStatsService;

    public interface FigaroService {
        @GET("/flashes")
        void getFlashes(Callback<ArticlesResponse> callback);

        @GET("/playlists")
        void getVideosPlaylist(@Query("device") String device, Callback<PlaylistResponse> callback);
    }

    public interface BrightcoveService {
        @GET("/services/library?command=find_playlist_by_id&media_delivery=http"
                + "&video_fields=id,name,shortDescription,videoStillURL,HLSURL,publisherId")
        void getVideos(@Query("playlist_id") long playlistId, @Query("token") String token,
                       Callback<VideosResponse> callback);
    }

    public interface BrightcoveMetricsService {
        /**
         * The event and domain parameters are fixed. Each call adds the video id, the account and
         * a time value.
         */
        @GET("/tracker?event=video_view&domain=videocloud")
        void sendStatsBrightcove(@Query("video") String videoId, @Query("account") String accountId,
                                 @Query("time") long time, Callback<Object> callback);
    }

    public interface StatsService {
        @GET("/event")
        void sendStat(@Query("category") String category, @Query("action") String action,
                      @Query("label") String label, Callback<Object> callback);
    }

    private static <T> T create(String endpoint, Class<T> service) {
        return new RestAdapter.Builder().setEndpoint(endpoint).build().create(service);
    }

    /**
     * Holding the lock across the null check and the assignment keeps concurrent first calls from
     * building two adapters.
     */
    public static synchronized FigaroService get() {
        if (sFigaroService == null) {
            sFigaroService = create(Commons.API_BASE_URL, FigaroService.class);
        }
        return sFigaroService;
    }

    /**
     * Returns the same instance as get().
     */
    public static FigaroService getPlaylists() {
        return get();
    }

    public static synchronized BrightcoveService getBrightcove() {
        if (sBrightcoveService == null) {
            sBrightcoveService = create(Commons.BRIGHTCOVE_API_BASE_URL, BrightcoveService.class);
        }
        return sBrightcoveService;
    }

    public static synchronized BrightcoveMetricsService getBrightcoveMetrics() {
        if (sBrightcoveMetricsService == null) {
            sBrightcoveMetricsService = create(Commons.BRIGHTCOVE_METRICS_BASE_URL, BrightcoveMetricsService.class);
        }
        return sBrightcoveMetricsService;
    }

    public static synchronized StatsService getStats() {
        if (sStatsService == null) {
            sStatsService = create(Commons.STATS_BASE_URL, StatsService.class);
        }
        return sStatsService;
    }
}
