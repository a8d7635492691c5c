package com.common.android.beans;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * The "main_app_urls" JSON, kept as it came (the SDK only caches it again).
 */
public class MainAppUrls extends LinkedHashMap<String, JsonElement> {
}
