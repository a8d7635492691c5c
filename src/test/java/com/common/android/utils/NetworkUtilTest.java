/*
 * Runs NetworkUtil.checkingWithUI on a started SDK, first with the active network removed from the
 * shadow ConnectivityManager and then with it restored. A registered listener collects each
 * availability result from onPostCheck, and the test polls until the count grows. It inspects the
 * dialog the failed check leaves showing: its title and its Try again and Settings buttons. The
 * second, successful check is expected to dismiss that same dialog.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.common.android.R;
import com.common.android.SdkTestSupport;
import com.common.android.base.application.BaseApplication;
import com.common.android.listener.AnalyticsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The network check with UI, without and with a network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class NetworkUtilTest {

    @Test
    public void settingsDialogAndFalseWithoutNetworkTrueWithIt() {
        SdkTestSupport.startSdk(1);
        // A CopyOnWriteArrayList, so results can be added from another thread while the test polls
        // the size.
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        NetworkUtil network = NetworkUtil.getInstance();
        network.setNetworkListener(new AnalyticsListener.NetworkListener() {
            public void onPreCheck(NetworkUtil instance) {
            }

            public void onPostCheck(NetworkUtil instance, boolean available) {
                answers.add(available);
            }
        });
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Kept so the original active network can be put back for the second check.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // With no active network the check answers false and shows the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        network.checkingWithUI();
        assertTrue(idleUntil(() -> answers.size() == 1, 3000));
        assertFalse(answers.get(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network required", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        network.checkingWithUI();
        assertTrue(idleUntil(() -> answers.size() == 2, 3000));
        assertTrue(answers.get(1));
        // The dialog from the failed check closes once a check succeeds.
        assertFalse(dialog.isShowing());
    }
}
