package com.common.android.datasync;

/**
 * Told when a data backup sync has finished.
 */
public interface DataBackupSyncListener {
    void onSyncFinished();
}
