// Stand-in for the app's own API, Brightcove's media API, HLS URL and metrics
// tracker, the stats service and the image hosts, for runs and tests here.
package fr.elviza.lefigarotv.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class CatalogueServer {
    private static final String DIR = "stubs/catalogue/";
    private static final String JSON = "application/json; charset=UTF-8";

    private final HttpServer mServer;
    private final JsonObject mCatalogue;
    private final List<Map<String, String>> mMetrics =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> mStats =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private CatalogueServer() throws IOException {
        try (Reader reader = new InputStreamReader(
                new FileInputStream(DIR + "catalogue.json"), StandardCharsets.UTF_8)) {
            mCatalogue = new JsonParser().parse(reader).getAsJsonObject();
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
    }

    public static CatalogueServer start() throws IOException {
        CatalogueServer server = new CatalogueServer();
        server.mServer.start();
        // Plain-http requests of the process now reach this one server as their proxy, and it
        // answers for every host by matching host and path; https.proxyHost is not set, so https
        // requests are not sent here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
        return server;
    }

    public JsonObject getCatalogue() {
        return mCatalogue;
    }

    public List<Map<String, String>> getHits(String kind) {
        List<Map<String, String>> hits = "metrics".equals(kind) ? mMetrics : mStats;
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String route = uri.getHost() + uri.getPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            switch (route) {
                case "api.example.com/tv/playlists":
                    send(exchange, 200, JSON, mCatalogue.get("playlists").toString());
                    break;
                case "api.example.com/tv/flashes":
                    send(exchange, 200, JSON, mCatalogue.get("flashes").toString());
                    break;
                case "api.brightcove.com/services/library":
                    // The command parameter is not read, so any request on this path is answered
                    // as a playlist lookup, while Brightcove's Media API picks the call by
                    // command.
                    sendPlaylist(exchange, query.get("playlist_id"), query.get("token"));
                    break;
                case "c.brightcove.com/services/mobile/streaming/index/master.m3u8":
                    sendHls(exchange, query.get("videoId"));
                    break;
                case "metrics.brightcove.com/tracker":
                    mMetrics.add(query);
                    send(exchange, 200, JSON, "{}");
                    break;
                case "stats.example.com/event":
                    mStats.add(query);
                    send(exchange, 200, JSON, "{}");
                    break;
                default:
                    if (uri.getPath() != null && uri.getPath().endsWith(".png")) {
                        String path = uri.getPath();
                        File file = new File(DIR + "pictures/" + path.substring(path.lastIndexOf('/') + 1));
                        if (file.isFile()) {
                            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
                            break;
                        }
                    }
                    send(exchange, 404, null, (byte[]) null);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendPlaylist(HttpExchange exchange, String id, String token) throws IOException {
        JsonObject entry = id == null ? null : mCatalogue.getAsJsonObject("brightcove").getAsJsonObject(id);
        if (entry == null || !entry.has("token") || !entry.get("token").getAsString().equals(token)) {
            send(exchange, 401, JSON, "{\"error\":\"invalid token\",\"code\":210}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", Long.parseLong(id));
        answer.add("videos", entry.get("videos"));
        send(exchange, 200, JSON, answer.toString());
    }

    private void sendHls(HttpExchange exchange, String videoId) throws IOException {
        JsonObject video = findVideo(videoId);
        if (video == null) {
            send(exchange, 404, null, (byte[]) null);
            return;
        }
        long length = video.get("length").getAsLong();
        StringBuilder m3u8 = new StringBuilder(
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i * 10000L < length; i++) {
            long piece = Math.min(10000L, length - i * 10000L);
            // Ten-second pieces cover the length in milliseconds: for example, 25000 gives 10.000,
            // 10.000 and 5.000. The listed segment files are never served here, because they fall
            // to the 404 branch, unlike a real stream.
            m3u8.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\nsegment%d.ts\n", piece / 1000.0, i));
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        send(exchange, 200, "application/vnd.apple.mpegurl", m3u8.toString());
    }

    private JsonObject findVideo(String videoId) {
        if (videoId == null) {
            return null;
        }
        for (Map.Entry<String, JsonElement> entry : mCatalogue.getAsJsonObject("brightcove").entrySet()) {
            for (JsonElement video : entry.getValue().getAsJsonObject().getAsJsonArray("videos")) {
                if (videoId.equals(video.getAsJsonObject().get("id").getAsString())) {
                    return video.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
