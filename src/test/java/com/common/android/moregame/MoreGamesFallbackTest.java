/*
 * Robolectric tests of MoreGames when the SDK starts with no remote more_games value. In that case
 * the game icons and button picture come from paths under moregames/ in the assets. When a later
 * remote list has an icon that fails to download, the list saved under KEY_LAST_MOREGAME_JSON is
 * used instead. startWithNoRemoteList counts icon-download notices and returns only after the
 * first one. Every wait goes through SdkTestSupport.idleUntil with a time limit.
 */
package com.common.android.moregame;

import static com.common.android.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.common.android.FileServer;
import com.common.android.SdkTestSupport;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MoreGamesFallbackTest {

    @Test
    public void noRemoteListGivesAssetsAndFailedIconGivesCachedList() throws Exception {
        AtomicInteger told = new AtomicInteger();
        MoreGames games = startWithNoRemoteList(told);
        assertEquals(List.of("moregames/icon_puzzle.png", "moregames/icon_racing.png"), games.getIconsPath());
        assertEquals("moregames/btn_more.png", games.getButtonImagePath());

        FileServer server = FileServer.start();
        // The fallback list is saved before the failing remote list, so it is already in place
        // when the download fails.
        BaseInternalManager.saveLocalValueToFile(MoreGames.KEY_LAST_MOREGAME_JSON,
                "{\"btn_img\":\"cached/btn.png\",\"apps\":[{\"bundle_id\":\"com.game.cached\",\"icon\":\"cached/c.png\"}]}");
        BaseInternalManager.saveLocalValueToFile("more_games", MoreGamesTest.moreGamesJson(server, "com.game.missing"));
        server.files.remove("/com.game.missing.png"); // its icon fails to download
        // Waits until the new more_games value can be read from the file store, so the download
        // below sees it.
        assertTrue(idleUntil(() -> String.valueOf(BaseInternalManager.getLocalValueFromFile("more_games")).contains("missing"), 3000));
        // Recording the count first makes the wait pass only on a notice from this download.
        int before = told.get();
        games.download(MoreGames.LOAD_REMOTE);
        assertTrue(idleUntil(() -> told.get() > before, 5000));
        // The remote list with the failed icon is discarded, and the cached list's single icon is
        // used.
        assertEquals(List.of("cached/c.png"), games.getIconsPath());
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics give a bitmap even for a missing file
    public void pageWithTheListFromAssetsShowsItsIcons() {
        Application app = RuntimeEnvironment.getApplication();
        // show(0) starts MoreGamesActivityForJNI, and the started intent is taken from the shadow
        // application to build that activity.
        startWithNoRemoteList(new AtomicInteger()).show(0);
        ViewGroup page = Robolectric.buildActivity(MoreGamesActivityForJNI.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(android.R.id.content);
        // Idling the main looper lets the list create its rows and load their icons before they
        // are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) page.getChildAt(0);
        // One row per game from the assets list; each row's icon must decode to a 96 by 96 bitmap.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            Bitmap icon = ((BitmapDrawable) ((ImageView) rows.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(96, icon.getWidth());
            assertEquals(96, icon.getHeight());
        }
    }

    /** The SDK started on its first day with no remote more_games: the list from assets, once the game is told. */
    private static MoreGames startWithNoRemoteList(AtomicInteger told) {
        MoreGames games = MoreGames.getInstance(RuntimeEnvironment.getApplication(), 32);
        games.setListener(new MoreGameListener() {
            public void onMoreGameDidAppeared() { }
            public void onMoreGameDidDisappeared() { }
            public void onMoreGameIconDowloaded() { told.incrementAndGet(); }
        });
        // Starts the SDK without a more_games value, which is what sends MoreGames to the assets
        // list.
        SdkTestSupport.startSdk(1);
        assertTrue(idleUntil(() -> told.get() > 0, 5000));
        return games;
    }
}
