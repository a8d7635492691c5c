/*
 * Stores real-name players in one SQLite table keyed by uid, together with their play time.
 * Single-row lookups return the match with the earliest first_in_time, or null when nothing
 * matches; the play-time queries return 0 when no row matches. Daily time is tied to active_date:
 * each daily update first moves the row to today's date, which resets the count on a new day, and
 * then adds the delta. Total time only accumulates.
 */
package com.common.android.realname;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The players kept on the device (SQLite), with their play time: today's and in total.
 */
public class UserDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME = "realname_users.db";
    private static final String TABLE = "users";

    public UserDatabase(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each column maps to one RealNameUser field through toValues and queryUser; personal_id
        // holds the ID field.
        db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, nick_name TEXT, real_name TEXT, personal_id TEXT,"
                + " age INTEGER, first_in_time INTEGER, active_date TEXT, daily_active_time INTEGER, total_active_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertUser(RealNameUser user) {
        // uid is the primary key, so inserting a uid that already exists fails (insert returns -1)
        // instead of replacing the row; use updateUser for a known player.
        getWritableDatabase().insert(TABLE, null, toValues(user));
    }

    public void updateUser(RealNameUser user) {
        // Writes every column from the object, play times included, so the row ends up exactly as
        // the object holds it.
        getWritableDatabase().update(TABLE, toValues(user), "uid = ?", new String[]{user.uid});
    }

    public void deleteByUUID(String uuid) {
        getWritableDatabase().delete(TABLE, "uid = ?", new String[]{uuid});
    }

    public RealNameUser queryUserByUUID(String uuid) {
        return queryUser("uid", uuid);
    }

    public RealNameUser queryUserByPersonalID(String personalId) {
        return queryUser("personal_id", personalId);
    }

    public RealNameUser queryUserByRealName(String realName) {
        return queryUser("real_name", realName);
    }

    /**
     * The real names of the verified players, oldest first, joined with ",".
     */
    public String queryUserRealNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT real_name FROM " + TABLE
                + " WHERE real_name != '' ORDER BY first_in_time", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        // With no matching players the result is an empty string.
        return TextUtils.join(",", names);
    }

    /**
     * Play time today; 0 when the player has not played today.
     */
    public Long queryUserDailyActiveTime(String uuid) {
        // Because the query also matches on today's date, a row last active on an earlier day
        // yields no row and so 0, even though it still stores that day's count.
        return queryLong("SELECT daily_active_time FROM " + TABLE + " WHERE uid = ? AND active_date = ?", uuid, today());
    }

    public Long queryUserTotalActiveTime(String uuid) {
        return queryLong("SELECT total_active_time FROM " + TABLE + " WHERE uid = ?", uuid);
    }

    /**
     * Marks the player active on that day; on a new day today's play time starts from 0.
     */
    public void updateUserActiveDate(String date, String uuid) {
        // Example: a row with yesterday's active_date and daily_active_time 500 becomes today with
        // 0; called again on the same day, the CASE keeps the current count. The CASE reads the
        // old active_date because SQLite evaluates every SET expression against the row as it was
        // before the update.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET daily_active_time = CASE WHEN active_date = ?"
                + " THEN daily_active_time ELSE 0 END, active_date = ? WHERE uid = ?", new Object[]{date, date, uuid});
    }

    public void updateUserDailyActiveTime(long delta, String uuid) {
        // Rolling the date first makes the delta land on today's count: yesterday's 500 plus a
        // delta of 30 gives 30, not 530.
        updateUserActiveDate(today(), uuid);
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET daily_active_time = daily_active_time + ? WHERE uid = ?",
                new Object[]{delta, uuid});
    }

    public void updateUserTotalActiveTime(long delta, String uuid) {
        // Adds to a running sum with no date check; an unknown uid changes no row.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET total_active_time = total_active_time + ? WHERE uid = ?",
                new Object[]{delta, uuid});
    }

    private RealNameUser queryUser(String column, String value) {
        // Several rows can share a personal_id or a real_name; sorting by first_in_time and
        // reading only the first row returns the earliest player.
        try (Cursor c = getReadableDatabase().query(TABLE, null, column + " = ?", new String[]{value}, null, null, "first_in_time")) {
            if (!c.moveToFirst()) {
                return null;
            }
            RealNameUser user = new RealNameUser();
            user.uid = c.getString(c.getColumnIndexOrThrow("uid"));
            user.nickName = c.getString(c.getColumnIndexOrThrow("nick_name"));
            user.realName = c.getString(c.getColumnIndexOrThrow("real_name"));
            user.ID = c.getString(c.getColumnIndexOrThrow("personal_id"));
            user.age = c.getLong(c.getColumnIndexOrThrow("age"));
            user.firstInTime = c.getLong(c.getColumnIndexOrThrow("first_in_time"));
            user.activeDate = c.getString(c.getColumnIndexOrThrow("active_date"));
            user.dailyActiveTime = c.getLong(c.getColumnIndexOrThrow("daily_active_time"));
            user.totalActiveTime = c.getLong(c.getColumnIndexOrThrow("total_active_time"));
            return user;
        }
    }

    private Long queryLong(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            // No matching row gives 0 rather than null, so callers can unbox the Long safely.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    private static ContentValues toValues(RealNameUser user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.uid);
        values.put("nick_name", user.nickName);
        values.put("real_name", user.realName);
        values.put("personal_id", user.ID);
        values.put("age", user.age);
        values.put("first_in_time", user.firstInTime);
        values.put("active_date", user.activeDate);
        values.put("daily_active_time", user.dailyActiveTime);
        values.put("total_active_time", user.totalActiveTime);
        return values;
    }

    private static String today() {
        // The date comes from RealNameUserManager.getTime(), formatted as yyyy-MM-dd in the
        // default time zone. active_date values are compared as these strings, so dates passed to
        // updateUserActiveDate must use the same pattern.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(RealNameUserManager.getTime()));
    }
}
