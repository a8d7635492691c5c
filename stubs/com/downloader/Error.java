// Stand-in for PRDownloader's com.downloader.Error.
package com.downloader;

/**
 * Holds only the server message; the library's Error also tells connection errors from server
 * errors.
 */
public class Error {
    private final String serverErrorMessage;

    public Error(String serverErrorMessage) {
        this.serverErrorMessage = serverErrorMessage;
    }

    public String getServerErrorMessage() {
        return serverErrorMessage;
    }
}
