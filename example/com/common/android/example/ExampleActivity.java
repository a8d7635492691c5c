/*
 * Sets an empty FrameLayout as the screen, calls MkSDK.init with a builder bound to this activity
 * and its Application, and then runs preProcess on the SDK instance. Window-focus changes are
 * forwarded to NetworkUtil's network check.
 */
package com.common.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.common.android.utils.MkSDK;
import com.common.android.utils.NetworkUtil;

/** The game's one activity: it starts the SDK as a game does. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        MkSDK.init(new MkSDK.Builder(this).appPlatform(1).appStoreCode(32).setApplication(getApplication()));
        MkSDK.getInstance().preProcess(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        NetworkUtil.getInstance().handleWindowFocusChanged(hasFocus);
    }
}
