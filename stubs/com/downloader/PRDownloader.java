// Stand-in for PRDownloader's com.downloader.PRDownloader (the library is not served by the registry): a small working
// replacement, see DownloadRequest.
package com.downloader;

import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
