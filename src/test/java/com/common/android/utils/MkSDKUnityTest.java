/*
 * Starts the SDK with app platform 4, a message listener that records method names, and user-data
 * sync allowed, then waits for the sync to finish. The listener receives OnDataSynced only after
 * the private unityIsReady method is invoked by reflection. The count of exactly one shows the
 * notice is neither sent early nor repeated.
 */
package com.common.android.utils;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.android.InternalInterfaceManager;
import com.common.android.SdkTestSupport;
import com.common.android.base.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A Unity game hears of the finished data sync once, when it says it is ready. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MkSDKUnityTest {

    @Test
    public void dataSyncNoticeWaitsForUnityAndComesOnce() throws Exception {
        List<String> unity = new CopyOnWriteArrayList<>();
        SdkTestSupport.startSdk(sdk -> {
            sdk.setUnityMessageListener((object, method, json) -> unity.add(method));
            sdk.getInternalManager().setAllowedUserDataSync(true);
        }, 4);
        assertTrue(idleUntil(() -> InternalInterfaceManager.getInstance().isUserDataSynced(), 3000));
        // The sync has finished, but the notice is still held back.
        assertEquals(0, Collections.frequency(unity, "OnDataSynced"));

        // The method is private, so it is reached by reflection, with setAccessible lifting the
        // access check.
        Method unityIsReady = MkSDK.class.getDeclaredMethod("unityIsReady"); // Unity calls it through JNI
        unityIsReady.setAccessible(true);
        unityIsReady.invoke(MkSDK.getInstance());
        assertEquals(1, Collections.frequency(unity, "OnDataSynced"));
    }
}
