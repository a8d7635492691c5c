/*
 * Starts the SDK from an Activity with PlatformCode 33 and app platform 1, runs preProcess, and
 * checks the order of start-up. A dialog appears while no network listener is set. Accepting it
 * stores PrivacyAgreed as yes, and only then is a network listener installed.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static com.common.android.SdkTestSupport.metaData;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.common.android.SdkTestSupport;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Off Google Play: the privacy dialog comes before the network check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MkSDKPrivacyTest {
    @Test
    public void otherStoreAsksForPrivacyFirst() {
        metaData(RuntimeEnvironment.getApplication(), "PlatformCode", 33);
        SdkTestSupport.installPlayServices(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MkSDK.init(new MkSDK.Builder(activity).appPlatform(1).appStoreCode(33).needIAP(false)
                .setApplication(RuntimeEnvironment.getApplication()));
        MkSDK.getInstance().preProcess(activity);
        // The result is not asserted here; assertNotNull below reports the failure if the dialog
        // never shows.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null, 2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // No network listener yet, meaning the network check has not begun while the dialog is
        // open.
        assertFalse(NetworkUtil.getInstance().getNetworkListener() != null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting stores the answer asynchronously, and the network check starts only after it.
        assertTrue(idleUntil(() -> "yes".equals(BaseInternalManager.getLocalValueFromSP("PrivacyAgreed")), 2000));
        assertTrue(idleUntil(() -> NetworkUtil.getInstance().getNetworkListener() != null, 3000));
    }

}
