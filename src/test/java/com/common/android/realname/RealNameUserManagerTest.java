/*
 * Drives RealNameUserManager's real-name verification under Robolectric against a local
 * IdentityServer, whose URL is written into the application meta-data. It also checks the
 * ID-number rules, the play-time rules and switching between stored players. Each test starts from
 * setUp with a fresh UserDatabase and a running Activity. tearDown destroys the manager singleton
 * and restores the default time zone that the curfew test shifts. Helpers start the manager, store
 * users, fill in and submit the verification dialog, and poll the main looper until a condition
 * holds.
 */
package com.common.android.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.android.R;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.realname.server.IdentityServer;
import com.common.android.realname.utils.IDCardUtils;
import com.common.android.realname.utils.RealNameApiHelper;
import com.common.android.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class RealNameUserManagerTest {
    /**
     * Both numbers pass IDCardUtils.IDCardValidate. The first is expected to give an adult whose
     * age counts from the birth date used in the age check; the second is used as the minor.
     */
    static final String ADULT = "11010519491231002X";
    static final String MINOR = "110105201801010019";
    /**
     * Preference key that holds the current player's UUID; start(RealNameUser) writes it and
     * switchesPlayer reads it back after the switch.
     */
    static final String UUID_KEY = "CurrentRealNameUserUUID";
    /**
     * Captured when the test instance is built, so tearDown can undo whatever atHour set.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private Activity activity;
    private UserDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's package info can carry no meta-data Bundle, so one is created to give the
        // putString calls here and in the tests somewhere to write.
        if (AppUtils.getApplicationMetaData(app) == null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        }
        // Verification requests go to the local server that IdentityServer.start() returns a URL
        // for.
        AppUtils.getApplicationMetaData(app).putString(RealNameApiHelper.META_VERIFY_URL, IdentityServer.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new UserDatabase(app);
    }

    @After
    public void tearDown() {
        // Drops the manager singleton so the next test's getInstance builds a new one.
        RealNameUserManager.destory();
        db.close();
        // Undoes any atHour shift so later tests see the original zone.
        TimeZone.setDefault(zone);
    }

    @Test
    public void verifiesAnAdultAndWelcomesHimBack() throws Exception {
        RealNameUserManager manager = start();
        AlertDialog dialog = shownDialog();
        // Validation errors come back as toasts while the dialog stays open: empty name, empty ID,
        // then an ID whose last character fails the check.
        assertEquals("姓名不能为空", submit(dialog, "", ADULT));
        assertEquals("身份证号码不能为空", submit(dialog, "张三", ""));
        assertEquals("身份证号码格式不正确", submit(dialog, "张三", "110105194912310021"));
        String url = IdentityServer.start();
        // Rewriting the path of the verify URL makes the request fail. The test then expects a
        // failure banner ending in the server's Not Found reason, with the dialog still open.
        AppUtils.getApplicationMetaData(app).putString(RealNameApiHelper.META_VERIFY_URL, url.replace("idcard", "none"));
        submit(dialog, "张三", ADULT);
        View progress = dialog.findViewById(R.id.dlg_progress);
        // The progress view goes to GONE once the request has finished, so the banner text is read
        // only after that.
        assertEquals("实名认证请求失败，请稍后重试\nNot Found", await(() -> progress.getVisibility() == View.GONE ? bannerText() : null));
        assertTrue(dialog.isShowing());
        AppUtils.getApplicationMetaData(app).putString(RealNameApiHelper.META_VERIFY_URL, url);
        submit(dialog, "张三", ADULT);
        // Success shows as the dialog closing and the user being stored under the submitted ID
        // number.
        RealNameUser user = await(() -> dialog.isShowing() ? null : db.queryUserByPersonalID(ADULT));
        assertEquals("张三", user.getRealName());
        // Period.getYears counts only full years, so the expected age is one lower until this
        // year's birthday has passed.
        assertEquals(Period.between(LocalDate.of(1949, 12, 31), LocalDate.now()).getYears(), user.age);
        assertTrue(user.isAdult());
        // 90001 is the code these tests expect for a verified adult, both here and at 23:00 in the
        // curfew test.
        assertEquals(90001, manager.checkToggleAvoidDropInGame(user));
        assertEquals("实名认证成功", bannerText());

        // A fresh start with the stored user greets it by the first eight characters of its UID.
        RealNameUserManager.destory();
        start();
        assertEquals("欢迎回来，用户:" + user.getUid().substring(0, 8), bannerText());
    }

    @Test
    public void idRules() throws Exception {
        // Accepted numbers come first, then one rejection per rule: changed check digit,
        // lower-case x, unknown region code, a day that does not exist, a birth date in the
        // future, and a 16-character number.
        assertTrue(IDCardUtils.IDCardValidate(ADULT));
        assertTrue(IDCardUtils.IDCardValidate(MINOR));
        assertFalse(IDCardUtils.IDCardValidate("110105194912310021")); // check digit
        assertFalse(IDCardUtils.IDCardValidate("11010519491231002x"));
        assertFalse(IDCardUtils.IDCardValidate("99010519491231002X")); // no such province
        assertFalse(IDCardUtils.IDCardValidate("11010519900230001X")); // 30 February
        assertFalse(IDCardUtils.IDCardValidate("110105209901010010")); // not born yet
        assertFalse(IDCardUtils.IDCardValidate("1101051949123100"));
        // Testers come from the META_TESTERS meta-data as comma-separated name:ID pairs. A name
        // matches only with its own ID, and nothing matches while the entry is absent.
        assertFalse(IDCardUtils.isTester("测试", "1"));
        AppUtils.getApplicationMetaData(app).putString(IDCardUtils.META_TESTERS, "测试:1,QA:2");
        assertTrue(IDCardUtils.isTester("测试", "1"));
        assertFalse(IDCardUtils.isTester("测试", "2"));
        AppUtils.getApplicationMetaData(app).remove(IDCardUtils.META_TESTERS);
    }

    @Test
    public void curfewSpansMidnightAndLimitsMinorsAndGuests() {
        // All three users are inserted into the database. The adult is made current; the minor and
        // the guest (empty name and ID, age 0) are only stored.
        RealNameUser adult = user("张三", ADULT, 30);
        RealNameUserManager manager = start(adult);
        RealNameUser minor = user("小明", MINOR, 8);
        RealNameUser guest = user("", "", 0);
        // The rule checks below follow the default time zone that atHour shifts. At noon the
        // 22:00–08:00 window is closed and 08:00–14:00 is open.
        atHour(12);
        assertFalse(RealNameUserManager.isCurrentInTimeScope(22, 0, 8, 0));
        assertTrue(RealNameUserManager.isCurrentInTimeScope(8, 0, 14, 0));
        assertEquals(90000, manager.checkToggleAvoidDropInGame(minor));
        // 3_600_000 is one hour in milliseconds. The guest is read back from the database with
        // that total, and the expected code becomes 90003.
        db.updateUserTotalActiveTime(3_600_000, guest.getUid());
        assertEquals(90003, manager.checkToggleAvoidDropInGame(db.queryUserByUUID(guest.getUid())));
        db.updateUserDailyActiveTime(3 * 3_600_000, minor.getUid());
        int rule = manager.checkToggleAvoidDropInGame(minor);
        assertTrue(rule == 90004 || rule == 90005); // 3 hours: over the limit on holidays (3 h) and other days (1.5 h)
        // At 20:00 the midnight-spanning window is still closed; 23:00 and 03:00 test both sides
        // of midnight inside it.
        atHour(20);
        assertFalse(RealNameUserManager.isCurrentInTimeScope(22, 0, 8, 0));
        atHour(23);
        assertTrue(RealNameUserManager.isCurrentInTimeScope(22, 0, 8, 0));
        // Inside the window the minor gets 90002 while the adult keeps 90001.
        assertEquals(90002, manager.checkToggleAvoidDropInGame(minor));
        assertEquals(90001, manager.checkToggleAvoidDropInGame(adult));
        atHour(3);
        assertTrue(RealNameUserManager.isCurrentInTimeScope(22, 0, 8, 0));
    }

    @Test
    public void switchesPlayer() throws Exception {
        RealNameUser zhang = user("张三", ADULT, 30);
        RealNameUser li = user("李四", "110105199003071239", 35);
        start(zhang);
        // Pressing the banner's OK button brings up the player list as the newest content child.
        lastChild().findViewById(R.id.msgBannerOK).performClick();
        ListView players = lastChild().findViewById(R.id.realNameUsers);
        assertEquals(2, players.getAdapter().getCount());
        assertEquals("李四", players.getAdapter().getItem(1));
        // Index 0 is the current player, so clicking it only raises a toast; index 1 is the other
        // stored user and opens the confirm dialog.
        players.performItemClick(null, 0, 0);
        assertEquals("已经是当前玩家", ShadowToast.getTextOfLatestToast());
        players.performItemClick(null, 1, 1);
        AlertDialog dialog = shownDialog();
        assertEquals("切换玩家需要重新启动游戏，确定切换吗？", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        boolean[] quit = {false};
        // checkPermission is empty so this manager can be installed and later removed. checkExit
        // records the exit and throws, so the restart's System.exit ends the click handler instead
        // of the test JVM.
        System.setSecurityManager(new SecurityManager() { // the game quits to start again as the other player
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                quit[0] = true;
                throw new SecurityException("quit");
            }
        });
        try {
            dialog.findViewById(R.id.btnOK).performClick();
            // The exit may come after the click returns, so the looper is polled until it has been
            // seen.
            await(() -> quit[0] ? true : null);
        } finally {
            // Removed in finally so a failure here cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        // The switch has stored the chosen player's UUID before exiting.
        assertEquals(li.getUid(), BaseInternalManager.getLocalValueFromSP(UUID_KEY));
    }

    /**
     * Saves the given user as current under UUID_KEY, then starts as below.
     */
    private RealNameUserManager start(RealNameUser current) {
        BaseInternalManager.saveLocalValueToSP(UUID_KEY, current.getUid());
        return start();
    }

    /**
     * Idling three seconds of looper time runs posted and delayed steps, so the dialog or banner
     * is in place when this returns.
     */
    private RealNameUserManager start() {
        RealNameUserManager manager = RealNameUserManager.getInstance();
        manager.startWithGameWarning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return manager;
    }

    /**
     * Stores a user with a random UUID; the age is set directly, not derived from the ID.
     */
    private RealNameUser user(String name, String id, long age) {
        RealNameUser user = new RealNameUser();
        user.setUid(UUID.randomUUID().toString());
        user.setRealName(name);
        user.setID(id);
        user.setAge(age);
        user.setFirstInTime(System.nanoTime());
        db.insertUser(user);
        return user;
    }

    /**
     * Returns the latest toast, which is the validation message for bad input; when the click
     * raises no toast, it is whatever toast came before.
     */
    private String submit(AlertDialog dialog, String name, String id) {
        ((EditText) dialog.findViewById(R.id.dialog_input_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_input_personal_id)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The view most recently added to the activity's content frame, which is where the tests find
     * the banner and the player list.
     */
    private ViewGroup lastChild() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private String bannerText() {
        return ((TextView) lastChild().findViewById(R.id.msgBannerContentBody)).getText().toString();
    }

    /** Local time now at the given hour: the default time zone moved by whole hours. */
    private static void atHour(int hour) {
        // Keeps the offset within -11..12 hours. Example: at 09 UTC, hour 23 gives floorMod(25,
        // 24) - 11 = -10, and 09 - 10 wraps to 23. Etc/GMT names reverse the sign, so -offset
        // gives Etc/GMT+10, which is UTC-10.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 11, 24) - 11;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", -offset)));
    }

    /**
     * Polls until the newest AlertDialog exists and is showing.
     */
    private static AlertDialog shownDialog() throws InterruptedException {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /**
     * Each round runs queued main-looper work and then tests the condition, for up to 250 rounds
     * with 20 ms sleeps (about five seconds plus idling). Null means not yet, so a check cannot
     * report null as its result. On timeout an AssertionError is thrown.
     */
    private static <T> T await(Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
