/*
 * Robolectric tests of MoreGames, using a local FileServer that serves the more_games list and its
 * pictures. The main test starts the SDK with three remote games, one of them installed. It then
 * checks the downloaded icons, the store intent and analytics on a click, the re-download of a
 * corrupted icon, the unity-listener messages, and the show and close callbacks. It ends with the
 * older init path, which reads the list from SharedPreferences. isPicFormatRight is also tested on
 * its own against picture bytes, a mismatched name, text and a missing file.
 */
package com.common.android.moregame;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.common.android.FileServer;
import com.common.android.SdkTestSupport;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.base.application.BaseApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MoreGamesTest {

    @Test
    public void remoteGamesDownloadedToldAndClickOpensStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the store app, so a click on a game has an activity to open.
        SdkTestSupport.installPlayStore(app);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        FileServer server = FileServer.start();
        List<String> heard = new ArrayList<>();
        MoreGames.getInstance(app, 32).setListener(new MoreGameListener() {
            public void onMoreGameDidAppeared() { heard.add("appeared"); }
            public void onMoreGameDidDisappeared() { heard.add("disappeared"); }
            public void onMoreGameIconDowloaded() { heard.add("downloaded"); }
        });
        // The installed game is filtered out, leaving two icons, for com.game.a and com.game.b.
        SdkTestSupport.startSdk(1, "more_games", moreGamesJson(server, "com.game.installed", "com.game.a", "com.game.b"));
        MoreGames games = MoreGames.getInstance();
        assertTrue(idleUntil(() -> heard.contains("downloaded"), 5000));
        List<String> icons = games.getIconsPath();
        assertEquals(2, icons.size());
        for (String icon : icons) {
            assertTrue(MoreGames.isPicFormatRight(icon));
        }
        assertTrue(MoreGames.isPicFormatRight(games.getButtonImagePath()));

        // Index 0 is com.game.a because the installed game was dropped. The intent opens a market:
        // URL for it with a referrer.
        games.clickedMoreGameButton(0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getComponent().getPackageName());
        assertTrue(store.getDataString().startsWith("market://details?id=com.game.a&referrer="));
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
        // The click is logged as moregame_click, with the game's bundle id under store_id.
        assertTrue(firebase.events.stream().anyMatch(e -> e.first.equals("moregame_click")
                && "com.game.a".equals(e.second.getString("store_id"))));

        List<String> unity = new ArrayList<>();
        // Switching the platform routes notifications to the unity message listener set just
        // below.
        AppPlateform.setPlateform(4);
        games.setUnityMessageListener((object, method, message) -> unity.add(method));
        Files.write(Paths.get(icons.get(0)), "not a picture".getBytes());
        games.download(MoreGames.LOAD_REMOTE); // the pictures are in the cache now, the bad one is fetched again
        assertTrue(idleUntil(() -> unity.contains("OnMoreGameDownloadImagesFinished"), 5000));
        assertTrue(MoreGames.isPicFormatRight(icons.get(0)));
        games.show(0);
        assertEquals(MoreGamesActivityForJNI.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        games.notifyMoreGamesClosed();
        // Messages must arrive in this order: icons finished, appeared, disappeared.
        assertEquals(List.of("OnMoreGameDownloadImagesFinished", "OnMoreGameDidAppear", "OnMoreGameDidDisappear"), unity);
        assertTrue(heard.containsAll(List.of("appeared", "disappeared")));
        assertEquals(2, firebase.events.stream().filter(e -> e.first.equals("cross_promotion")).count()); // click, show

        // The older init path reads its list from this preference's "json" key. apply() updates
        // the in-memory preferences at once, so init sees the value.
        app.getSharedPreferences("MOREGAME_PICTURE_CONFIG", 0).edit()
                .putString("json", moreGamesJson(server, "com.game.a", "com.game.b")).apply();
        heard.clear();
        games.init(); // the older path, with the pictures cached above
        assertTrue(idleUntil(() -> heard.contains("downloaded"), 5000));
        server.stop();
    }

    @Test
    public void pictureCheckReadsTheBytesAndTheName() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File png = new File(dir, "a.png");
        File pngNamedJpg = new File(dir, "a.jpg");
        File text = new File(dir, "b.png");
        // A file passes only when its bytes are a picture matching its extension. PNG bytes named
        // .jpg fail, text named .png fails, and a missing file fails.
        Files.write(png.toPath(), FileServer.png());
        Files.write(pngNamedJpg.toPath(), FileServer.png());
        Files.write(text.toPath(), "<html>not found</html>".getBytes());
        assertTrue(MoreGames.isPicFormatRight(png.getPath()));
        assertFalse(MoreGames.isPicFormatRight(pngNamedJpg.getPath()));
        assertFalse(MoreGames.isPicFormatRight(text.getPath()));
        assertFalse(MoreGames.isPicFormatRight(new File(dir, "none.png").getPath()));
    }

    /** The more_games JSON: the button picture and, for each bundle id, a game whose icon "<id>.png" the server gives. */
    public static String moreGamesJson(FileServer server, String... bundleIds) {
        // Every call registers the button picture and each icon on the server, so one server can
        // serve several lists.
        server.files.put("/moregame_btn.png", FileServer.png());
        StringBuilder apps = new StringBuilder();
        for (String id : bundleIds) {
            server.files.put("/" + id + ".png", FileServer.png());
            // A comma goes before every app entry but the first. Each entry's icon_name is its
            // bundle id.
            apps.append(apps.length() > 0 ? "," : "").append("{\"bundle_id\":\"").append(id).append("\",\"icon\":\"")
                    .append(server.url("/" + id + ".png")).append("\",\"icon_name\":\"").append(id).append("\"}");
        }
        return "{\"btn_img\":\"" + server.url("/moregame_btn.png") + "\",\"apps\":[" + apps + "]}";
    }
}
