package com.common.android.base.adunit;

/**
 * How a full-screen ad ended: watched, skipped before the reward, or failed to show.
 */
public enum AdCloseType {
    COMPLETED,
    SKIPPED,
    ERROR
}
