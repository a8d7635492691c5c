package com.common.android.moregame;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Local paths of the more-games pictures: index of the game -> path of its icon.
 */
public class MoreGamesReultBean {
    public String buttonImagePath;
    public String defaultAppIconPath;
    public String smallButtonImagePath;
    public ConcurrentHashMap<Integer, String> IconsPath = new ConcurrentHashMap<>();
    public ConcurrentHashMap<Integer, String> DownloadedIconsPath = new ConcurrentHashMap<>();
}
