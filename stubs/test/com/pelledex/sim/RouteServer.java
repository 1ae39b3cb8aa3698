package com.pelledex.sim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the map service's route and geocode web API (v3 geocode/geo, direction/transit/integrated,
 * direction/driving, direction/walking) as a small local HTTP server that the map SDK reaches through
 * the JVM proxy settings. It computes answers from its data file (stubs/data/route/route.json):
 * places to geocode, stops with positions, bus lines as stop sequences; bus plans take one line or
 * one transfer, walking and driving go at straight-line distance.
 */
public class RouteServer {
    private static final double BUS_MPS = 5.5, WALK_MPS = 1.2, CAR_MPS = 8.0;
    private final HttpServer server;
    private final JsonObject data;

    public RouteServer() throws IOException {
        data = new Gson().fromJson(new InputStreamReader(RouteServer.class.getResourceAsStream("/route/route.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Points the JVM's HTTP proxy at this server. The map SDK takes a proxy only on mobile data, so
     * the phone's active network becomes a mobile one.
     */
    public void useAsProxy() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = s.indexOf('=');
            if (i > 0) q.put(s.substring(0, i), URLDecoder.decode(s.substring(i + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath();
        JsonObject r = new JsonObject();
        r.addProperty("status", "1");
        r.addProperty("info", "OK");
        r.addProperty("infocode", "10000");
        if (path.endsWith("/geocode/geo")) geocode(q.get("address"), r);
        else if (path.endsWith("/direction/transit/integrated")) transit(q, r);
        else if (path.endsWith("/direction/driving")) straight(q, r, CAR_MPS, "行驶");
        else if (path.endsWith("/direction/walking")) straight(q, r, WALK_MPS, "步行");
        else {
            r.addProperty("status", "0");
            r.addProperty("info", "INVALID_REQUEST");
            r.addProperty("infocode", "20000");
        }
        byte[] out = r.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Only an exact match of a place name in the data file gives a result, and anything else gives
     * count 0, whereas the real service parses free-form addresses and matches them loosely.
     */
    private void geocode(String address, JsonObject r) {
        JsonArray list = new JsonArray();
        JsonObject places = data.getAsJsonObject("places");
        if (address != null && places.has(address)) {
            JsonObject g = new JsonObject();
            g.addProperty("formatted_address", address);
            g.addProperty("city", data.get("city").getAsString());
            g.addProperty("location", places.get(address).getAsString());
            g.addProperty("level", "兴趣点");
            list.add(g);
        }
        r.addProperty("count", String.valueOf(list.size()));
        r.add("geocodes", list);
    }

    private static double[] pt(String s) {
        String[] p = s.split(",");
        return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    /** Distance in metres between two "lng,lat" points. */
    static int dist(String a, String b) {
        double[] x = pt(a), y = pt(b);
        double dLat = Math.toRadians(y[1] - x[1]), dLng = Math.toRadians(y[0] - x[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(x[1])) * Math.cos(Math.toRadians(y[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    private String stop(String name) {
        return data.getAsJsonObject("stops").get(name).getAsString();
    }

    private String nearestStop(String p) {
        String best = null;
        for (String s : data.getAsJsonObject("stops").keySet())
            if (best == null || dist(p, stop(s)) < dist(p, stop(best))) best = s;
        return best;
    }

    private JsonObject walking(String from, String to) {
        JsonObject w = new JsonObject();
        int d = dist(from, to);
        w.addProperty("origin", from);
        w.addProperty("destination", to);
        w.addProperty("distance", String.valueOf(d));
        w.addProperty("duration", String.valueOf((int) (d / WALK_MPS)));
        JsonArray steps = new JsonArray();
        steps.add(step("步行" + d + "米", from, to, d, WALK_MPS));
        w.add("steps", steps);
        return w;
    }

    private static JsonObject step(String instruction, String from, String to, int d, double mps) {
        JsonObject s = new JsonObject();
        s.addProperty("instruction", instruction);
        s.addProperty("road", "");
        s.addProperty("distance", String.valueOf(d));
        s.addProperty("duration", String.valueOf((int) (d / mps)));
        s.addProperty("polyline", from + ";" + to);
        return s;
    }

    /** A ride on one line between two of its stops, or null if the line does not join them. */
    private JsonObject ride(JsonObject line, String from, String to) {
        List<String> stops = stopsOf(line);
        int i = stops.indexOf(from), j = stops.indexOf(to);
        if (i < 0 || j < 0 || i == j) return null;
        List<String> via = new ArrayList<>();
        int d = 0;
        StringBuilder poly = new StringBuilder(stop(from));
        for (int k = i; k != j; k += i < j ? 1 : -1) {
            String next = stops.get(k + (i < j ? 1 : -1));
            d += dist(stop(stops.get(k)), stop(next));
            poly.append(';').append(stop(next));
            if (!next.equals(to)) via.add(next);
        }
        JsonObject b = new JsonObject();
        b.add("departure_stop", named(from));
        b.add("arrival_stop", named(to));
        b.addProperty("name", line.get("name").getAsString());
        b.addProperty("id", line.get("name").getAsString());
        b.addProperty("type", "普通公交线路");
        b.addProperty("distance", String.valueOf(d));
        b.addProperty("duration", String.valueOf((int) (d / BUS_MPS)));
        b.addProperty("polyline", poly.toString());
        b.addProperty("via_num", String.valueOf(via.size()));
        JsonArray vs = new JsonArray();
        for (String v : via) vs.add(named(v));
        b.add("via_stops", vs);
        return b;
    }

    private JsonObject named(String stopName) {
        JsonObject s = new JsonObject();
        s.addProperty("name", stopName);
        s.addProperty("id", stopName);
        s.addProperty("location", stop(stopName));
        return s;
    }

    private JsonObject segment(JsonObject walking, JsonObject busline) {
        JsonObject seg = new JsonObject();
        if (walking != null) seg.add("walking", walking);
        JsonObject bus = new JsonObject();
        JsonArray lines = new JsonArray();
        if (busline != null) lines.add(busline);
        bus.add("buslines", lines);
        seg.add("bus", bus);
        return seg;
    }

    /**
     * Plans come only from the data file's lines, riding from the stop nearest the origin to the
     * stop nearest the destination, either directly or with one transfer. The real service plans
     * over its own network and timetables.
     */
    private void transit(Map<String, String> q, JsonObject r) {
        String origin = q.get("origin"), dest = q.get("destination");
        String a = nearestStop(origin), b = nearestStop(dest);
        JsonArray transits = new JsonArray();
        List<JsonObject> lines = new ArrayList<>();
        data.getAsJsonArray("lines").forEach(e -> lines.add(e.getAsJsonObject()));
        List<JsonObject[]> plans = new ArrayList<>();
        for (JsonObject l : lines) {
            JsonObject direct = ride(l, a, b);
            if (direct != null) plans.add(new JsonObject[] {direct});
        }
        for (JsonObject l1 : lines)
            for (JsonObject l2 : lines)
                if (l1 != l2)
                    for (String x : stopsOf(l1)) {
                        JsonObject r1 = ride(l1, a, x), r2 = ride(l2, x, b);
                        if (r1 != null && r2 != null) plans.add(new JsonObject[] {r1, r2});
                    }
        for (JsonObject[] plan : plans) {
            JsonArray segs = new JsonArray();
            int walk = dist(origin, stop(a)) + dist(stop(b), dest), duration = 0, distance = 0;
            String at = origin;
            for (JsonObject ride : plan) {
                String dep = ride.getAsJsonObject("departure_stop").get("location").getAsString();
                segs.add(segment(dist(at, dep) > 0 ? walking(at, dep) : null, ride));
                duration += ride.get("duration").getAsInt();
                distance += ride.get("distance").getAsInt();
                at = ride.getAsJsonObject("arrival_stop").get("location").getAsString();
            }
            segs.add(segment(walking(at, dest), null));
            JsonObject t = new JsonObject();
            // Holds the number of rides in the plan (1 or 2), not a fare as the real service
            // gives.
            t.addProperty("cost", String.valueOf(plan.length));
            t.addProperty("duration", String.valueOf(duration + (int) (walk / WALK_MPS)));
            // Fixed at 0 here, while the real service flags night-only routes.
            t.addProperty("nightflag", "0");
            t.addProperty("walking_distance", String.valueOf(walk));
            t.addProperty("distance", String.valueOf(distance + walk));
            t.addProperty("missed", "0");
            t.add("segments", segs);
            transits.add(t);
        }
        JsonObject route = new JsonObject();
        route.addProperty("origin", origin);
        route.addProperty("destination", dest);
        route.addProperty("distance", String.valueOf(dist(origin, dest)));
        route.add("transits", transits);
        r.addProperty("count", String.valueOf(transits.size()));
        r.add("route", route);
    }

    private static List<String> stopsOf(JsonObject line) {
        List<String> l = new ArrayList<>();
        line.getAsJsonArray("stops").forEach(e -> l.add(e.getAsString()));
        return l;
    }

    /**
     * The route is one straight great-circle step at a fixed speed. For example, 800 m by car at
     * 8.0 m/s gives a duration of 100 s. The real service follows roads and returns many steps.
     */
    private void straight(Map<String, String> q, JsonObject r, double mps, String verb) {
        String origin = q.get("origin"), dest = q.get("destination");
        int d = dist(origin, dest);
        JsonArray steps = new JsonArray();
        steps.add(step(verb + d + "米到达终点", origin, dest, d, mps));
        JsonObject path = new JsonObject();
        path.addProperty("distance", String.valueOf(d));
        path.addProperty("duration", String.valueOf((int) (d / mps)));
        path.add("steps", steps);
        JsonArray paths = new JsonArray();
        paths.add(path);
        JsonObject route = new JsonObject();
        route.addProperty("origin", origin);
        route.addProperty("destination", dest);
        route.add("paths", paths);
        r.addProperty("count", "1");
        r.add("route", route);
    }
}
