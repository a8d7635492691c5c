// Stand-in for PRDownloader's com.downloader.request.DownloadRequest: downloads over HTTP on a worker thread into
// dirPath/fileName (through a temporary file), then tells exactly one of onDownloadComplete / onError on the main thread.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger lastId = new AtomicInteger();

    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /**
     * @return the request's id
     */
    public int start(OnDownloadListener listener) {
        new Thread(() -> {
            Error error = download();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(error);
                }
            });
        }).start();
        // Each call gets the next number of a counter, so the same url, folder and file name get
        // different ids, unlike PRDownloader, which derives the id from url, dirPath and fileName.
        return lastId.incrementAndGet();
    }

    private Error download() {
        File dir = new File(dirPath);
        File temp = new File(dir, fileName + ".temp");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                return new Error("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!temp.renameTo(new File(dir, fileName))) {
                return new Error("Cannot write " + fileName);
            }
            return null;
        } catch (IOException e) {
            temp.delete();
            return new Error(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
