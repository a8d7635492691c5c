package com.common.android.datasync;

/**
 * Links a (hashed) Google account to the user id it has in one app (hashed package name).
 */
public class GPAccount {
    private final String account;
    private final String userID;
    private final String appPkgName;

    public GPAccount(String account, String userID, String appPkgName) {
        this.account = account;
        this.userID = userID;
        this.appPkgName = appPkgName;
    }

    public String getAccount() {
        return account;
    }

    public String getUserID() {
        return userID;
    }

    public String getAppPkgName() {
        return appPkgName;
    }
}
