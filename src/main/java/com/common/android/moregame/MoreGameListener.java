/*
 * Callbacks for the more-games view appearing, disappearing and downloading icons.
 */
package com.common.android.moregame;

public interface MoreGameListener {
    void onMoreGameDidAppeared();

    void onMoreGameDidDisappeared();

    void onMoreGameIconDowloaded();
}
