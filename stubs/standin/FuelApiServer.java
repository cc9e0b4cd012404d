// Stand-in for the outside web services the app calls: the fuel price API (station base data,
// prices, predictions, complaints, feedback), the MapQuest route matrix and the Google Places
// nearby search. A small JDK HTTP server on loopback; every answer is computed from the request
// and the station list in /standin/stations.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FuelApiServer {

    static final String TANK = "/cgi-bin/tankapp/";
    /** Data file key -> PetrolStation JSON name. */
    static final String[][] KEYS = {{"id", "petrolStationID"}, {"brand", "petrolStationBrand"},
            {"name", "petrolStationName"}, {"street", "petrolStationStreet"}, {"nr", "petrolStationHouseNumber"},
            {"plz", "petrolStationPostCode"}, {"place", "petrolStationPlace"},
            {"hol", "petrolStationPublicHolidayIdentifier"}, {"lat", "latitude"}, {"lng", "longitude"}};
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "publicHoliday"};
    /** Prediction offset in thousandths per hour of day: dear at night and in the morning, cheap in the evening. */
    static final int[] STEP = {30, 30, 30, 30, 30, 30, 40, 40, 40, 40, 20, 20, 20, 0, 0, 0, 0, -20, -20, -20, -20, -10, 30, 30};
    static final String[][] FUELS = {{"e5", "fuelPriceE5"}, {"e10", "fuelPriceE10"}, {"diesel", "fuelPriceDiesel"}};
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final double ROAD_FACTOR = 1.3, KMH = 40, KM_PER_MILE = 1.609344;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FuelApiServer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, JsonObject> stations = new LinkedHashMap<>();
    private final List<Map<String, String>> complaints = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());

    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private FuelApiServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(FuelApiServer.class.getResourceAsStream("/standin/stations.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : new JsonParser().parse(r).getAsJsonArray())
                stations.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the server on the given port, 0 for a free one. */
    public static FuelApiServer start(int port) throws IOException {
        return new FuelApiServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public List<Map<String, String>> complaints() {
        return new ArrayList<>(complaints);
    }

    public List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws IOException {
        FuelApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("FuelApiServer listening on " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        int status = 200;
        JsonElement body;
        try {
            switch (path) {
                case TANK + "query_db_aktuell_rect_grunddaten.py":
                    body = rect(num(q, "lat0"), num(q, "long0"), num(q, "lat1"), num(q, "long1"));
                    break;
                case TANK + "query_db_aktuell_ids_preis.py":
                    body = prices(q.getOrDefault("pids", List.of()));
                    break;
                case TANK + "query_db_pred_day.py":
                    body = predictions(need(q, "id"));
                    break;
                case "/directions/v2/routematrix":
                    // Any non-blank key value is accepted here, while the real MapQuest and Google
                    // services check that the key is valid.
                    key(q);
                    body = routeMatrix(need(q, "json"));
                    break;
                case "/nearbysearch/json":
                    key(q);
                    String[] ll = need(q, "location").split(",");
                    body = nearby(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()), num(q, "radius"));
                    break;
                case TANK + "insert_complaint.py":
                    body = record(complaints, "complaint", q, "id", "typeOfComplaint", "contentOfComplaint");
                    break;
                case TANK + "insert_feedback.py":
                    body = record(feedback, "feedback", q, "text", "titel");
                    break;
                default:
                    throw new Refused(404, "unknown path " + path);
            }
        } catch (RuntimeException e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            JsonObject err = new JsonObject();
            err.addProperty("success", false);
            err.addProperty("error", String.valueOf(e.getMessage()));
            body = err;
        }
        byte[] out = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    static String need(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        if (v == null || v.get(0).trim().isEmpty()) throw new Refused(400, "missing parameter " + name);
        return v.get(0);
    }

    static double num(Map<String, List<String>> q, String name) {
        return Double.parseDouble(need(q, name));
    }

    static void key(Map<String, List<String>> q) {
        List<String> v = q.get("key");
        // A missing key gives HTTP 403 with a success/error body, whereas the Places API answers a
        // denied request with HTTP 200 and status REQUEST_DENIED.
        if (v == null || v.get(0).trim().isEmpty()) throw new Refused(403, "missing API key");
    }

    /** Stations inside the rectangle, as PetrolStation JSON. */
    JsonArray rect(double lat0, double lng0, double lat1, double lng1) {
        JsonArray out = new JsonArray();
        for (JsonObject s : stations.values()) {
            double la = s.get("lat").getAsDouble(), ln = s.get("lng").getAsDouble();
            if (la >= Math.min(lat0, lat1) && la <= Math.max(lat0, lat1) && ln >= Math.min(lng0, lng1) && ln <= Math.max(lng0, lng1))
                out.add(station(s));
        }
        return out;
    }

    /** Expands the data file's short form: hours = [Mo-Fr, Sa, Su, holiday], the last entry repeats. */
    static JsonObject station(JsonObject s) {
        JsonObject o = new JsonObject();
        for (String[] k : KEYS)
            if (s.has(k[0])) o.add(k[1], s.get(k[0]));
        JsonArray hours = s.getAsJsonArray("hours");
        for (int d = 0; d < DAYS.length; d++) {
            String spec = hours.get(Math.min(Math.max(d - 4, 0), hours.size() - 1)).getAsString();
            String[] periods = spec.isEmpty() ? new String[0] : spec.split(",");
            for (int p = 0; p < periods.length; p++) {
                String[] se = periods[p].split("-");
                o.addProperty(DAYS[d] + "_start_" + (p + 1), se[0]);
                o.addProperty(DAYS[d] + "_end_" + (p + 1), se[1]);
            }
        }
        return o;
    }

    /** One Price per asked and known id; a missing fuel price is left out (reads as 0). */
    JsonArray prices(List<String> ids) {
        JsonArray out = new JsonArray();
        String now = LocalDateTime.now().format(TS);
        for (String id : ids) {
            JsonObject s = stations.get(id);
            if (s != null) out.add(pricePoint(s, 0, now));
        }
        return out;
    }

    static JsonObject pricePoint(JsonObject s, int offset, String tstamp) {
        JsonObject p = new JsonObject();
        p.addProperty("petrolStationID", s.get("id").getAsString());
        for (String[] f : FUELS)
            if (s.has(f[0])) p.addProperty(f[1], s.get(f[0]).getAsInt() + offset);
        p.addProperty("tstamp", tstamp);
        return p;
    }

    /** 24 hourly PricePoints from the next full hour on: the station's prices plus the hour's step. */
    JsonArray predictions(String id) {
        JsonArray out = new JsonArray();
        JsonObject s = stations.get(id);
        LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
        for (int i = 1; s != null && i <= 24; i++) {
            LocalDateTime at = t.plusHours(i);
            out.add(pricePoint(s, STEP[at.getHour()], at.format(TS)));
        }
        return out;
    }

    /** Road distance (miles) and time (seconds) from the first location to each, index 0 the start. */
    static JsonObject routeMatrix(String json) {
        JsonArray locs = new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("locations");
        if (locs == null || locs.size() == 0) throw new Refused(400, "no locations");
        JsonArray dist = new JsonArray(), time = new JsonArray();
        JsonObject start = locs.get(0).getAsJsonObject().getAsJsonObject("latLng");
        for (JsonElement e : locs) {
            JsonObject l = e.getAsJsonObject().getAsJsonObject("latLng");
            // Distances are great-circle kilometres times 1.3, and times assume a flat 40 km/h,
            // instead of the routed road network that MapQuest computes.
            double km = km(start.get("lat").getAsDouble(), start.get("lng").getAsDouble(),
                    l.get("lat").getAsDouble(), l.get("lng").getAsDouble()) * ROAD_FACTOR;
            dist.add(new JsonPrimitive(Math.round(km / KM_PER_MILE * 1000) / 1000.0));
            time.add(new JsonPrimitive(Math.round(km / KMH * 3600)));
        }
        JsonObject out = new JsonObject();
        out.addProperty("allToAll", false);
        out.add("distance", dist);
        out.add("time", time);
        return out;
    }

    /** Places nearby search: the stations within radius metres, nearest first. */
    JsonObject nearby(double lat, double lng, double radius) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : stations.values())
            if (km(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble()) * 1000 <= radius) found.add(s);
        // Results are sorted nearest first, while the Places API ranks by prominence unless
        // rankby=distance is requested.
        found.sort((a, b) -> Double.compare(km(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble()),
                km(lat, lng, b.get("lat").getAsDouble(), b.get("lng").getAsDouble())));
        JsonArray results = new JsonArray();
        for (JsonObject s : found) {
            // Each result carries only geometry.location and name, while real Places results also
            // hold fields such as place_id, vicinity and types.
            JsonObject loc = new JsonObject(), geo = new JsonObject(), r = new JsonObject();
            loc.add("lat", s.get("lat"));
            loc.add("lng", s.get("lng"));
            geo.add("location", loc);
            r.add("geometry", geo);
            r.add("name", s.get("name"));
            results.add(r);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return out;
    }

    static JsonObject record(List<Map<String, String>> list, String kind, Map<String, List<String>> q, String... names) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names)
            m.put(n, need(q, n));
        list.add(m);
        System.out.println("FuelApiServer " + kind + ": " + m);
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        return out;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
    }
}
