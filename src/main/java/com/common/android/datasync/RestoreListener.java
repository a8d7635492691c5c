package com.common.android.datasync;

/**
 * Told how a restore of user data from the backup database ended; a failure carries a message or
 * a JSON object {"errorCode": "..."} with one of DataBackupURLHelper's ERR_ codes.
 */
public interface RestoreListener {
    void onRestoreSuccess();

    void onRestoreFailed(String message);
}
