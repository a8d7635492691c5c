package com.common.android.datasync;

/**
 * A user's record in the backup database (Gson bean): the saved game data and the time it was saved (ms).
 */
public class UserProfile {
    private String profile;
    private Long timestamp;

    public UserProfile(String profile, Long timestamp) {
        this.profile = profile;
        this.timestamp = timestamp;
    }

    public String getProfile() {
        return profile;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
