/*
 * Runs a JDK HttpServer on the loopback address at a port the system picks, answering each path
 * from the files map and counting every request, found or not, in hits. Tests put bodies from
 * png() or mp4() into files, fetch through url() and read hits to see how often a path was asked
 * for.
 */
package com.common.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves files over HTTP on 127.0.0.1 (free port) for the tests and the example (promo creatives, more-games
 * pictures); other paths answer 404.
 */
public final class FileServer {
    /**
     * Concurrent maps because the server's handler thread writes hits and reads files while the
     * test thread does the reverse.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    private FileServer() throws IOException {
        // Port 0 lets the system choose any free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = files.get(path);
            // A length of -1 means no body, so a 404 carries only status and headers.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing the exchange also ends the 404 case, where no body stream was opened.
            exchange.close();
        });
        server.start();
    }

    public static FileServer start() throws IOException {
        return new FileServer();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** A small real PNG. */
    public static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A small MP4 file: its "ftyp" box. */
    public static byte[] mp4() {
        return new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
    }
}
