/*
 * Replacement for the Firebase Realtime Database REST API (GET/PATCH <ref>.json), the backup database of
 * DataBackupURLHelper, which cannot be had here: a JSON tree kept in memory and served over HTTP on a loopback
 * port. GET <path>.json answers the JSON at that path ("null" when there is none); PATCH <path>.json (also POST
 * with the header X-HTTP-Method-Override: PATCH) writes the members of the JSON object in the body at that path
 * and answers the body. The query (?auth=...) is not checked. Started by the tests and the example, which give
 * its url() to the app as the meta-data CLOUD_FLARE_URL.
 */
package com.google.firebase.database.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class RestJsonDatabaseServer {
    private final JSONObject root = new JSONObject();
    private final HttpServer server;

    private RestJsonDatabaseServer(HttpServer server) {
        this.server = server;
    }

    public static RestJsonDatabaseServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        RestJsonDatabaseServer db = new RestJsonDatabaseServer(http);
        http.createContext("/", db::handle);
        http.start();
        return db;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return the JSON text at the path ("a/b/c"), "null" when there is none
     */
    public synchronized String get(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
        }
        return node == null ? "null" : node instanceof String ? JSONObject.quote((String) node) : node.toString();
    }

    /**
     * Writes the members of the JSON object at the path, creating the objects on the way.
     */
    public synchronized void patch(String path, String json) throws JSONException {
        JSONObject values = new JSONObject(json);
        JSONObject node = root;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                JSONObject child = node.optJSONObject(key);
                if (child == null) {
                    child = new JSONObject();
                    node.put(key, child);
                }
                node = child;
            }
        }
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            node.put(key, values.get(key));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) {
            method = exchange.getRequestMethod();
        }
        int code = 200;
        String body;
        if (!path.endsWith(".json")) {
            code = 404;
            body = "{\"error\":\"404 Not Found\"}";
        } else if ("GET".equals(method)) {
            body = get(path.substring(0, path.length() - 5));
        } else if ("PATCH".equals(method)) {
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            try {
                patch(path.substring(0, path.length() - 5), body);
            } catch (JSONException e) {
                code = 400;
                body = "{\"error\":\"Invalid data; couldn't parse JSON object.\"}";
            }
        } else {
            code = 405;
            body = "{\"error\":\"Method not allowed\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
