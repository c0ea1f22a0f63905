// Stand-in for the app's backend: a small HTTPS server (JDK, with Gson for JSON) that answers the app's fixed hosts from one JSON data file.
/*
 * Hosts and routes (by Host header and path; anything else is 404):
 *   settings.host.example  /appid/<installationId>                  config JSON (fresh AES key/IV per server start)
 *   tiles.<ServerUrl>      /api/layers/<layer>                      last frame times, newest first (yyyyMMddHHmm UTC)
 *   tiles.<ServerUrl>      /api/layers/<layer>/<frame>/<z>/<x>/<y>  generated 256x256 PNG
 *   tiles.<ServerUrl>      /api2/drvcnd/<lat>/<lon>                 nearest forecast text as a JSON string, "" if none
 *   metars.<ServerUrl>     /api2/metars/<lat>/<lon>                 nearest station within 100 km, or null
 *   alerts.<ServerUrl>     /api2/alerts/lat/<lat>/lon/<lon>         alerts whose box holds the point
 *   precip.<ServerUrl>     /api2/wxcellanalysis/<lat>/<lon>/<km>    cells within the radius (km) of the point
 *   <RegistrationHost>     /v1/subscriptions/register|unregister    POST, AES/CBC/PKCS5Padding body with the issued key/IV
 *
 * Data file (JSON; every part optional):
 * {
 *   "config":    { any config key to override or add, e.g. "EnableAds": false, "AlertsThrottleSeconds": 30 },
 *   "stations":  [ { "station_id": "KMKC", "latitude": 39.12, "longitude": -94.59, ...observation fields,
 *                    passed through as given; observation_time and CurrentLocalHour are filled from
 *                    the clock when absent } ],
 *   "alerts":    [ { "north": .., "south": .., "east": .., "west": .., "type": "Tornado Warning", "title": ..,
 *                    "areaDesc": .., "fullDesc": .., "instruction": .., "effective": .., "expires": ..
 *                    (effective/expires filled from the clock when absent; the box keys are not sent) } ],
 *   "cells":     [ { "latitude": .., "longitude": .., "avgDbz": .., "maxDbz": .., "area": <km2>,
 *                    "fullAvgDbz": .., "fullMaxDbz": .., "fullArea": <km2> (full* default to the plain ones) } ],
 *   "forecasts": [ { "latitude": .., "longitude": .., "text": "Sct:T:+:<NoVis>:DmgW,LgA^..." } ]
 * }
 */
package com.draveno.weathernotify.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    static final String SETTINGS_HOST = "settings.host.example";
    static final int FRAME_COUNT = 10;
    static final int FRAME_STEP_MINUTES = 5;
    static final double STATION_MAX_KM = 100;
    static final double EARTH_RADIUS_KM = 6371.009;
    static final DateTimeFormatter FRAME_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter OBS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    // Eight fractional digits of the second, as the app's parser expects them.
    static final DateTimeFormatter VALID_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSS'Z'").withZone(ZoneOffset.UTC);
    /** Objects read as maps, arrays as lists, whole numbers as Long and others as Double; nulls and '<' written as given. */
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    /** One POST to the subscription routes; json is the decrypted body, or null when it was unusable. */
    public record Post(String action, int bodyLength, int status, String json) {
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Object> data;
    private final Map<String, Object> config = new LinkedHashMap<>();
    private final byte[] aesKey = new byte[16];
    private final byte[] aesIv = new byte[16];
    private final String serverUrl;
    private final String pushHost;
    private final List<String> tilePaths = Collections.synchronizedList(new ArrayList<>());
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;

    private BackendServer(Path dataFile, Path keystore, String password) throws Exception {
        Object parsed = GSON.fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), Object.class);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException(dataFile + ": the data file must hold a JSON object");
        }
        data = cast(parsed);

        SecureRandom random = new SecureRandom();
        random.nextBytes(aesKey);
        random.nextBytes(aesIv);
        config.put("ServerUrl", "wx.example");
        config.put("RegistrationHost", "https://push.wx.example");
        config.put("GcmSenderId", "100000000001");
        config.put("EnableAds", true);
        config.put("TimestampUpdateFrequencySeconds", 60L);
        config.put("AlertsThrottleSeconds", 60L);
        config.put("AlertsMinDistanceMeters", 3000L);
        config.put("RegMinDistanceMeters", 1000L);
        config.put("EnableLogEntries", true);
        if (data.get("config") instanceof Map) {
            config.putAll(cast(data.get("config")));
        }
        config.put("EncryptKey", Base64.getEncoder().encodeToString(aesKey));
        config.put("EncryptIV", Base64.getEncoder().encodeToString(aesIv));
        serverUrl = String.valueOf(config.get("ServerUrl")).toLowerCase();
        pushHost = String.valueOf(URI.create(String.valueOf(config.get("RegistrationHost"))).getHost()).toLowerCase();

        char[] pass = password.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        // Plain "TLS": under Robolectric the first provider is Conscrypt, and a SunJSSE context fails there.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Builds one engine now, so the TLS classes set themselves up with the providers of this
        // moment, before a host such as Robolectric puts its own provider first.
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:443 with TLS from the PKCS12 keystore. */
    public static BackendServer start(Path dataFile, Path keystore, String password) throws Exception {
        return new BackendServer(dataFile, keystore, password);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Paths of the tile requests served, in order. */
    public List<String> tilePaths() {
        synchronized (tilePaths) {
            return List.copyOf(tilePaths);
        }
    }

    /** Current subscriptions: deviceId to the decrypted JSON of its last register. */
    public Map<String, String> subscriptions() {
        return Map.copyOf(subscriptions);
    }

    /** Every POST to register/unregister, usable or not, in order. */
    public List<Post> posts() {
        synchronized (posts) {
            return List.copyOf(posts);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
            List<String> parts = new ArrayList<>();
            for (String part : exchange.getRequestURI().getPath().split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(host, exchange.getRequestMethod(), parts, body);
        } catch (NumberFormatException e) {
            reply = Reply.text(400, "bad number: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
        exchange.close();
    }

    private Reply route(String host, String method, List<String> p, byte[] body) throws Exception {
        int n = p.size();
        String route = null;
        if (host.equals(SETTINGS_HOST) && n == 2 && p.get(0).equals("appid")) {
            route = "config";
        } else if (host.equals("tiles." + serverUrl) && n == 3 && p.get(0).equals("api") && p.get(1).equals("layers")) {
            route = "frames";
        } else if (host.equals("tiles." + serverUrl) && n == 7 && p.get(0).equals("api") && p.get(1).equals("layers")) {
            route = "tile";
        } else if (host.equals("tiles." + serverUrl) && n == 4 && p.get(0).equals("api2") && p.get(1).equals("drvcnd")) {
            route = "forecast";
        } else if (host.equals("metars." + serverUrl) && n == 4 && p.get(0).equals("api2") && p.get(1).equals("metars")) {
            route = "observation";
        } else if (host.equals("alerts." + serverUrl) && n == 6 && p.get(0).equals("api2") && p.get(1).equals("alerts")
                && p.get(2).equals("lat") && p.get(4).equals("lon")) {
            route = "alerts";
        } else if (host.equals("precip." + serverUrl) && n == 5 && p.get(0).equals("api2") && p.get(1).equals("wxcellanalysis")) {
            route = "cells";
        } else if (host.equals(pushHost) && n == 3 && p.get(0).equals("v1") && p.get(1).equals("subscriptions")
                && (p.get(2).equals("register") || p.get(2).equals("unregister"))) {
            route = "subscription";
        }
        if (route == null) {
            return Reply.text(404, "not found");
        }
        String wanted = route.equals("subscription") ? "POST" : "GET";
        if (!method.equals(wanted)) {
            return Reply.text(405, "use " + wanted);
        }
        switch (route) {
            case "config":
                return Reply.json(config);
            case "frames":
                return Reply.json(frameTimes());
            case "tile":
                return tile(p.get(2), p.get(3), Integer.parseInt(p.get(4)), Integer.parseInt(p.get(5)), Integer.parseInt(p.get(6)));
            case "forecast":
                return forecast(Double.parseDouble(p.get(2)), Double.parseDouble(p.get(3)));
            case "observation":
                return observation(Double.parseDouble(p.get(2)), Double.parseDouble(p.get(3)));
            case "alerts":
                return alerts(Double.parseDouble(p.get(3)), Double.parseDouble(p.get(5)));
            case "cells":
                return cells(Double.parseDouble(p.get(2)), Double.parseDouble(p.get(3)), Double.parseDouble(p.get(4)));
            default:
                return subscription(p.get(2), body);
        }
    }

    private static List<Object> frameTimes() {
        long step = FRAME_STEP_MINUTES * 60_000L;
        long last = System.currentTimeMillis() / step * step;
        List<Object> times = new ArrayList<>();
        for (int i = 0; i < FRAME_COUNT; i++) {
            times.add(FRAME_TIME.format(Instant.ofEpochMilli(last - i * step)));
        }
        return times;
    }

    private Reply tile(String layer, String frame, int z, int x, int y) throws IOException {
        if (z < 0 || z > 30 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
            return Reply.text(404, "no such tile");
        }
        String path = "/api/layers/" + layer + "/" + frame + "/" + z + "/" + x + "/" + y;
        tilePaths.add(path);
        // A soft echo whose colour and place follow from the request, so tiles differ.
        int seed = path.hashCode();
        int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.85f, 0.95f) & 0xffffff;
        int cx = 64 + ((seed >>> 8) & 0x7f);
        int cy = 64 + ((seed >>> 16) & 0x7f);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < 256; py++) {
            for (int px = 0; px < 256; px++) {
                double d = Math.hypot(px - cx, py - cy) / 128.0;
                int alpha = (int) Math.max(0, Math.round(200 * (1 - d)));
                image.setRGB(px, py, (alpha << 24) | rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private Reply forecast(double lat, double lon) {
        Map<String, Object> point = nearest(list("forecasts"), lat, lon, Double.MAX_VALUE);
        return Reply.json(point != null && point.get("text") instanceof String ? point.get("text") : "");
    }

    private Reply observation(double lat, double lon) {
        Map<String, Object> station = nearest(list("stations"), lat, lon, STATION_MAX_KM);
        if (station == null) {
            return Reply.json(null);
        }
        Map<String, Object> obs = new LinkedHashMap<>(station);
        Instant now = Instant.now();
        obs.putIfAbsent("observation_time", OBS_TIME.format(now.truncatedTo(ChronoUnit.MINUTES)));
        // Solar hour at the station: good enough for the app's day/night icons.
        long utcHour = now.atZone(ZoneOffset.UTC).getHour();
        obs.putIfAbsent("CurrentLocalHour", Math.floorMod(utcHour + Math.round(number(station, "longitude", 0) / 15), 24L));
        return Reply.json(obs);
    }

    private Reply alerts(double lat, double lon) {
        List<Object> found = new ArrayList<>();
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        for (Map<String, Object> alert : list("alerts")) {
            if (lat <= number(alert, "north", -90) && lat >= number(alert, "south", 90)
                    && lon <= number(alert, "east", -180) && lon >= number(alert, "west", 180)) {
                Map<String, Object> out = new LinkedHashMap<>(alert);
                out.keySet().removeAll(List.of("north", "south", "east", "west"));
                out.putIfAbsent("effective", OBS_TIME.format(now));
                out.putIfAbsent("expires", OBS_TIME.format(now.plus(1, ChronoUnit.HOURS)));
                found.add(out);
            }
        }
        return Reply.json(found);
    }

    private Reply cells(double lat, double lon, double radiusKm) {
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> cell : list("cells")) {
            if (distanceKm(lat, lon, number(cell, "latitude", 0), number(cell, "longitude", 0)) <= radiusKm) {
                near.add(cell);
            }
        }
        near.sort(Comparator.comparingDouble(c -> distanceKm(lat, lon, number(c, "latitude", 0), number(c, "longitude", 0))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> cell : near) {
            double avg = number(cell, "avgDbz", 0);
            double max = number(cell, "maxDbz", avg);
            double area = number(cell, "area", 0);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("InRadius", cellStats(cell, avg, max, area));
            entry.put("FullCell", cellStats(cell, number(cell, "fullAvgDbz", avg), number(cell, "fullMaxDbz", max),
                    number(cell, "fullArea", area)));
            out.add(entry);
        }
        Map<String, Object> analysis = new LinkedHashMap<>();
        analysis.put("ValidTime", VALID_TIME.format(Instant.now()));
        analysis.put("WeatherCells", out);
        return Reply.json(analysis);
    }

    private static Map<String, Object> cellStats(Map<String, Object> cell, double avg, double max, double area) {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("AverageIntensity", Math.round(avg));
        stats.put("Area", Math.round(area));
        stats.put("MaxIntensity", Math.round(max));
        stats.put("MaxIntensityLat", number(cell, "latitude", 0));
        stats.put("MaxIntensityLon", number(cell, "longitude", 0));
        return stats;
    }

    private Reply subscription(String action, byte[] body) {
        String json = null;
        String deviceId = null;
        Map<String, Object> request = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
            String text = new String(cipher.doFinal(body), StandardCharsets.UTF_8);
            Object parsed = GSON.fromJson(text, Object.class);
            if (parsed instanceof Map && cast(parsed).get("deviceId") instanceof String) {
                request = cast(parsed);
                deviceId = (String) request.get("deviceId");
                json = text;
            }
        } catch (Exception e) {
            // empty, not AES with our key, or not JSON: answered 400 below
        }
        int status = json == null ? 400 : 200;
        posts.add(new Post(action, body.length, status, json));
        if (json == null) {
            System.out.println("backend: " + action + " rejected, no usable body (" + body.length + " bytes)");
            return Reply.text(400, "no usable body");
        }
        if (action.equals("register")) {
            subscriptions.put(deviceId, json);
            System.out.println("backend: register deviceId=" + deviceId + " items=" + GSON.toJson(request.get("items")));
        } else {
            subscriptions.remove(deviceId);
            System.out.println("backend: unregister deviceId=" + deviceId);
        }
        return Reply.json(new LinkedHashMap<>());
    }

    private List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (data.get(key) instanceof List) {
            for (Object item : (List<?>) data.get(key)) {
                if (item instanceof Map) {
                    out.add(cast(item));
                }
            }
        }
        return out;
    }

    private static Map<String, Object> nearest(List<Map<String, Object>> items, double lat, double lon, double maxKm) {
        Map<String, Object> best = null;
        double bestKm = maxKm;
        for (Map<String, Object> item : items) {
            double km = distanceKm(lat, lon, number(item, "latitude", 0), number(item, "longitude", 0));
            if (km <= bestKm) {
                best = item;
                bestKm = km;
            }
        }
        return best;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double number(Map<String, Object> map, String key, double fallback) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }
}
