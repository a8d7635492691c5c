package com.common.android.moregame;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;

/** Serves the more-games pictures on a loopback port: a real 1x1 PNG for each path, 404 for paths with "missing". */
public class IconServer {
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    private final HttpServer server;

    public IconServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The more_games JSON: the button picture and, for each bundle id, a game with the icon "<id>.png" here. */
    public String json(String... bundleIds) {
        StringBuilder apps = new StringBuilder();
        for (String id : bundleIds) {
            apps.append(apps.length() > 0 ? "," : "").append("{\"bundle_id\":\"").append(id).append("\",\"icon\":\"")
                    .append(url(id + ".png")).append("\",\"icon_name\":\"").append(id).append("\"}");
        }
        return "{\"btn_img\":\"" + url("moregame_btn.png") + "\",\"apps\":[" + apps + "]}";
    }

    public void stop() {
        server.stop(0);
    }
}
