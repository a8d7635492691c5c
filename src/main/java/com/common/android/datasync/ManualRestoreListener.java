package com.common.android.datasync;

/**
 * Told when the data of a user id, restored by hand, has been written to the local prefs.
 */
public interface ManualRestoreListener {
    void onManualRestoreCompleted(String userID);
}
