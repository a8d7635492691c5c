package com.common.android.moregame;

import android.content.Context;

import com.common.android.utils.TLog;

/**
 * More games for a Cocos2d-x game: the engine reads the paths and calls in through this instance.
 */
public class MoreGamesJni extends MoreGames {
    private static final String TAG = "MoreGamesJni";

    protected MoreGamesJni(Context context, int platform) {
        super(context, platform);
    }

    public static synchronized void setup(Context context, int platform) {
        if (!(instance instanceof MoreGamesJni)) {
            instance = new MoreGamesJni(context, platform);
        }
    }

    public static MoreGamesJni getInstance() {
        if (!(instance instanceof MoreGamesJni)) {
            TLog.e(TAG, "MoreGamesJni is not set up");
            return null;
        }
        return (MoreGamesJni) instance;
    }
}
