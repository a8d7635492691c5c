package com.common.android.ads.platform.multiple.iconbanner;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The "custom_icon_banner" object of the remote config. The SDK only stores it again as JSON for the game, so it keeps
 * every key with its value as given.
 */
public class IconsBean extends LinkedHashMap<String, JsonElement> {
}
