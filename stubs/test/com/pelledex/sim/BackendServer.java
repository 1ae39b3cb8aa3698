package com.pelledex.sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the app's web backend (MyContents' paths under /hft/...) and the weather endpoint, as a
 * small local HTTP server. It serves each path from the data file of the same name under
 * stubs/data/backend (with ${base} standing for its own address) and keeps every form posted to it.
 * One server runs per JVM, since the app reads its address once; {@link #offline} makes it answer
 * 503, as a backend that is down.
 */
public class BackendServer {
    private static BackendServer instance;
    public final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
    public volatile boolean offline;
    private final HttpServer server;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend once and points the app's settings (hft.address, hft.weather) at it. */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            instance = new BackendServer();
            System.setProperty("hft.address", instance.base() + "/hft");
            System.setProperty("hft.weather", instance.base() + "/weather?location=%E5%90%88%E8%82%A5&output=json");
        }
        instance.offline = false;
        return instance;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = new LinkedHashMap<>();
            for (String p : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int i = p.indexOf('=');
                if (i > 0) form.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
            posts.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
        }
        byte[] body = null;
        try (InputStream in = offline ? null : BackendServer.class.getResourceAsStream("/backend" + path)) {
            if (in != null) body = in.readAllBytes();
        }
        if (body == null) {
            ex.sendResponseHeaders(offline ? 503 : 404, -1);
            ex.close();
            return;
        }
        boolean text = !path.endsWith(".png") && !path.endsWith(".apk");
        if (text) body = new String(body, StandardCharsets.UTF_8).replace("${base}", base()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", !text ? "application/octet-stream"
                : path.endsWith(".html") ? "text/html;charset=UTF-8" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
