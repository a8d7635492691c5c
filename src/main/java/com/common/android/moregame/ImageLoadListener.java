/*
 * Told when a more-games image is ready, with its tag and index.
 */
package com.common.android.moregame;

import java.io.File;

public interface ImageLoadListener {
    void onSuccess(String tag, int fileIndex, File file);

    void onFail(Exception e);
}
