package com.common.android.moregame;

/**
 * One game of the more-games config.
 */
public class AppsBean {
    public String bundle_id;
    public String icon;
    public String icon_name;
}
