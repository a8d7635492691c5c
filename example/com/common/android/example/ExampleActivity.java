package com.common.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The game's one activity. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
