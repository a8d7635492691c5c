package com.common.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.common.android.InternalInterfaceManager;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The game's start: Android (Robolectric) creates ExampleApplication and ExampleActivity, which starts the SDK;
 * then the game shows one interstitial. Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    static void print(String s) {
        System.out.println("[example] " + s);
    }

    /** Runs the main looper for ms of real time: the SDK works on its own threads too. */
    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // the device: Google Play services installed; the game's manifest meta-data
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Bundle metaData = new Bundle();
        metaData.putString("Phone Interstitial", "DFP-/6499/example/interstitial");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        print("App_Session = " + app.getSharedPreferences("Local", Context.MODE_PRIVATE).getLong("App_Session", 0));

        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle(300); // the SDK prepares the app's dirs on its own thread
        game.windowFocusChanged(true);
        for (int i = 0; i < 100 && !InternalInterfaceManager.getInstance().isNetworkIsReady(); i++) {
            idle(50);
        }
        print("network ready = " + InternalInterfaceManager.getInstance().isNetworkIsReady());

        AdsManager.getInstance().preloadAd(AdType.AdTypeInterstitialAds.getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("interstitial shown = " + AdsManager.getInstance().showAd(AdType.AdTypeInterstitialAds.getValue()));
    }
}
