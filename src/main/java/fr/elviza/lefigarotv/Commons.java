package fr.elviza.lefigarotv;

public class Commons {

    /**
     * Base URL of the app's own API (playlists and flashes). No real host of it is known: this is
     * a placeholder host, answered here by the stand-in server through the HTTP proxy setting.
     */
    public static final String API_BASE_URL = "http://api.example.com/tv";

    /**
     * Base URL of the stats service. No real host of it is known either: a placeholder, like the
     * one above.
     */
    public static final String STATS_BASE_URL = "http://stats.example.com";

    public static final String BRIGHTCOVE_API_BASE_URL = "http://api.brightcove.com";
    public static final String BRIGHTCOVE_METRICS_BASE_URL = "http://metrics.brightcove.com";

    /**
     * Passphrase of the playlists' encrypted Brightcove tokens.
     */
    public static final String TOKEN_PASSPHRASE = "tv-token-passphrase";

    /**
     * Colour of a flash's dot, indexed by its flash_type.
     */
    public static final int[] FLASH_COLORS = {0xFF2196F3, 0xFFFF9800, 0xFF4CAF50};
}
