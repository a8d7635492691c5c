/*
 * Robolectric tests of SSCIAPHelper billing setup and SKU lists. setUp initializes billing,
 * registers a listener, and drains the main looper so that any setup result is captured before it
 * is returned. platformCode is static, so the test that changes it restores 32 in finally.
 */
package com.common.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SSCIAPHelperTest {

    private static IabResult setUp(SSCIAPHelper helper) {
        // A one-element array lets the lambda store the result. It stays null when no setup
        // callback arrives.
        final IabResult[] result = {null};
        helper.initIAP();
        helper.setSetupBillingListener(r -> result[0] = r);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void billingSetsUpThenSkusAreReadByType() {
        SSCIAPHelper helper = new SSCIAPHelper(RuntimeEnvironment.getApplication());
        assertTrue(setUp(helper).isSuccess());

        // Duplicate and empty ids are dropped and first-occurrence order is kept, giving noads
        // then coins. Invalid or empty JSON afterwards leaves the earlier lists unchanged.
        helper.configSkus("{\"inapp\":[\"noads\",\"coins\",\"noads\",\"\"],\"subs\":[\"vip\"]}");
        assertEquals(Arrays.asList("noads", "coins"), helper.getSkus(SSCIAPHelper.TYPE_INAPP));
        assertEquals(Collections.singletonList("vip"), helper.getSkus(SSCIAPHelper.TYPE_SUBS));
        helper.configSkus("not json");
        helper.configSkus("");
        assertEquals(Arrays.asList("noads", "coins"), helper.getSkus(SSCIAPHelper.TYPE_INAPP));
    }

    @Test
    public void otherStoresGetNoBilling() {
        // With platform code 33, billing must report no setup result at all.
        SSCIAPHelper.platformCode = 33;
        try {
            assertNull(setUp(new SSCIAPHelper(RuntimeEnvironment.getApplication())));
        } finally {
            SSCIAPHelper.platformCode = 32;
        }
    }
}
