package com.common.android.base;

import com.google.gson.annotations.SerializedName;

/**
 * The "tag_for_child" settings (designed for families): the child-directed tag and the maximum ad content rating that
 * go into Google's request configuration. Also the JSON bean of that config.
 */
public class AdDFF {
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;

    private static AdDFF instance;

    /** -1: unspecified, as Google's request configuration takes it. */
    @SerializedName("tag_for_child_directed_treatment")
    private int tagForChildDirectedTreatment = -1;

    /** "G", "PG", "T" or "MA". */
    @SerializedName("max_ad_content_rating")
    private String maxAdContentRating;

    public static synchronized AdDFF getInstance() {
        if (instance == null) {
            instance = new AdDFF();
        }
        return instance;
    }

    public int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    public void setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
    }

    public String getMaxAdContentRating() {
        return maxAdContentRating;
    }

    public void setMaxAdContentRating(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public boolean isDesignForFamily() {
        return tagForChildDirectedTreatment == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE;
    }
}
