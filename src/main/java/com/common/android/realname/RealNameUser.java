/*
 * A player record whose package-private fields UserDatabase reads and fills directly. Verification
 * is judged only from the kept ID number, and adulthood only from the stored age.
 */
package com.common.android.realname;

import android.text.TextUtils;

/**
 * A player kept on the device for the real-name (anti-addiction) rules, stored by {@link UserDatabase}.
 */
public class RealNameUser {
    private static final int ADULT_AGE = 18;

    String uid;
    String nickName;
    String realName;
    /**
     * The ID number; null or empty means the player has not been verified.
     */
    String ID;
    long age;
    /**
     * UserDatabase sorts its lookups by this value, so when several rows match, the earliest
     * player is returned.
     */
    long firstInTime;
    String activeDate;
    long dailyActiveTime;
    long totalActiveTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setAge(long age) {
        this.age = age;
    }

    public void setFirstInTime(long firstInTime) {
        this.firstInTime = firstInTime;
    }

    public void setActiveDate(String activeDate) {
        this.activeDate = activeDate;
    }

    public void setDailyActiveTime(long dailyActiveTime) {
        this.dailyActiveTime = dailyActiveTime;
    }

    public long getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(long totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }

    /**
     * Verified once the identity service accepted the name and ID number, which are then kept.
     */
    public boolean isRealNameVerified() {
        // A null ID and an empty ID both count as unverified.
        return !TextUtils.isEmpty(ID);
    }

    public boolean isAdult() {
        // The bound is inclusive: an age of 17 is a minor and 18 is an adult.
        return age >= ADULT_AGE;
    }
}
