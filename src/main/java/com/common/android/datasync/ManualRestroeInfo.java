package com.common.android.datasync;

/**
 * Manual restores of a user id (Gson bean of the backup database): the time of the first restore of the week
 * and how many restores were done since; at most 3 restores a week.
 */
public class ManualRestroeInfo {
    private static final int MAX_RESTORE_TIMES = 3;
    private static final long ONE_WEEK = 7L * 24 * 60 * 60 * 1000;

    private long firstrstoretime;
    private int restorecount;

    public boolean overOneWeek() {
        return System.currentTimeMillis() - firstrstoretime > ONE_WEEK;
    }

    public boolean canRestore() {
        return overOneWeek() || restorecount < MAX_RESTORE_TIMES;
    }

    public void setFirstrstoretime(long firstrstoretime) {
        this.firstrstoretime = firstrstoretime;
    }

    public int getRestorecount() {
        return restorecount;
    }

    public void setRestorecount(int restorecount) {
        this.restorecount = restorecount;
    }
}
