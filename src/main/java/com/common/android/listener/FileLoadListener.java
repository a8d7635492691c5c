/*
 * Told the path of a loaded file, or the load's exception.
 */
package com.common.android.listener;

public interface FileLoadListener {
    void onFileLoadedSuccess(String filePath);

    void onFileLoadFailed(Exception e);
}
