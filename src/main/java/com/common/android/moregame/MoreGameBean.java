package com.common.android.moregame;

import android.content.Context;
import android.text.TextUtils;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The more-games config: the button image and the games to promote.
 */
public class MoreGameBean {
    public String btn_img;
    public ArrayList<AppsBean> apps;
    private transient List<AppsBean> deduplicatedApps;

    /**
     * Keeps each game once, and only the games not installed on this device: these are the games shown, downloaded
     * and clicked by their index.
     */
    public void deDuplicatedApps() {
        ArrayList<AppsBean> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (apps != null) {
            for (AppsBean app : apps) {
                if (app == null || TextUtils.isEmpty(app.bundle_id) || !seen.add(app.bundle_id)) {
                    continue;
                }
                if (context == null || !AppUtils.isAvilible(context, app.bundle_id)) {
                    list.add(app);
                }
            }
        }
        apps = list;
        deduplicatedApps = list;
    }

    public List<AppsBean> getDeduplicatedApps() {
        if (deduplicatedApps == null) {
            deDuplicatedApps();
        }
        return deduplicatedApps;
    }
}
