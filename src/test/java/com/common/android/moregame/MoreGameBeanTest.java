/*
 * Checks MoreGameBean's de-duplicated game list: games whose package is installed and repeated
 * bundle ids are left out, in first-occurrence order. The test gives CustomActivityManager the
 * application before parsing, and destroys it afterwards so the next test starts without it.
 */
package com.common.android.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreGameBeanTest {

    @After
    public void forgetApp() {
        CustomActivityManager.destroy();
    }

    @Test
    public void installedAndRepeatedGamesAreLeftOutOfTheGames() {
        Application app = RuntimeEnvironment.getApplication();
        CustomActivityManager.getInstance().setApplication(app);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.installed";
        // The shadow package manager now reports com.game.installed as installed.
        shadowOf(app.getPackageManager()).installPackage(installed);

        String json = "{\"btn_img\":\"b.png\",\"apps\":[{\"bundle_id\":\"com.game.a\",\"icon\":\"a.png\"},"
                + "{\"bundle_id\":\"com.game.installed\",\"icon\":\"i.png\"},{\"bundle_id\":\"com.game.a\",\"icon\":\"a2.png\"},"
                + "{\"bundle_id\":\"com.game.b\",\"icon\":\"b.png\"}]}";
        // Four entries, a, installed, a again and b, reduce to a then b. The repeat and the
        // installed game are dropped.
        MoreGameBean bean = AppUtils.fromJson(json, MoreGameBean.class);
        assertEquals(2, bean.getDeduplicatedApps().size()); // built when first asked
        assertEquals("com.game.a", bean.getDeduplicatedApps().get(0).bundle_id);
        assertEquals("com.game.b", bean.getDeduplicatedApps().get(1).bundle_id);
        assertEquals(bean.getDeduplicatedApps(), bean.apps); // the games shown and clicked by index
        // Once the list has been built, serializing the bean no longer includes the installed
        // game.
        assertFalse(AppUtils.toJson(bean).contains("installed"));
    }
}
