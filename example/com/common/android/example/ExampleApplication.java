package com.common.android.example;

import com.common.android.base.application.BaseApplication;

/** The game's Application: all a game needs is to extend BaseApplication. */
public class ExampleApplication extends BaseApplication {
}
