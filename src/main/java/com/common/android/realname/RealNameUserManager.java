/*
 * Enforces play-time limits tied to real-name checks, kept per local player row in UserDatabase
 * and keyed by a UUID saved in shared preferences under "CurrentRealNameUserUUID". A single
 * instance, reached through getInstance, starts when startWithGameWarning shows a three-second
 * warning overlay and then runs init. init greets the stored player and picks the guest,
 * verified-minor or verified-adult path. A java.util.Timer adds foreground play time to the
 * database on each heartbeat and posts a result code to a main-looper Handler, which shows
 * rest-time, guest-limit or minor-limit dialogs. Quitting, switching players or logging out ends
 * the process through quitGame, after destory releases the timers, handler and database.
 */
package com.common.android.realname;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.android.InternalInterfaceManager;
import com.common.android.R;
import com.common.android.base.BaseInternalManager;
import com.common.android.base.application.BaseApplication;
import com.common.android.realname.utils.IDCardUtils;
import com.common.android.realname.utils.RealNameApiHelper;
import com.common.android.realname.utils.RealNameUtils;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.TLog;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.drakeet.support.toast.ToastCompat;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class RealNameUserManager {
    private static final String TAG = RealNameUserManager.class.getSimpleName();
    private static RealNameUserManager instance = null;
    /**
     * NTP host queried by getNetworkTime; the limit checks in this class read the device clock
     * through getTime instead.
     */
    public static final String TIME_SERVER = "time-a.nist.gov";
    /**
     * Heartbeat period in milliseconds, and below it the limits that period is counted against.
     * They are static and not final because init shrinks them in a debug sandbox build, which must
     * happen before any timer is scheduled, since schedule reads the period once. Defaults are
     * 60,000 ms per beat, 3,600,000 ms for the guest hour and 5,400,000 ms for the weekday minor
     * limit.
     */
    private static long HEART_BEAT_RATE = 60 * 1000;
    private static long LIMIT_ONE_HOUR = 60 * 60 * 1000;
    /**
     * Derived from LIMIT_ONE_HOUR at class load, so init recomputes it after changing
     * LIMIT_ONE_HOUR; otherwise it would keep the full 5,400,000.
     */
    private static long LIMIT_ONE_HALF_HOUR = (long) (LIMIT_ONE_HOUR * 1.5);
    /**
     * Heartbeat timer; at most one runs, because startAvoidDropInGameTimer stops the previous one
     * before creating another.
     */
    private Timer mAvoidDropInGameTimer;
    private UserDatabase mUserDatabase;
    /**
     * In-memory copy of the current player row; the heartbeat thread reloads it from the database
     * on every tick, so the stored row, not this field, decides the limits.
     */
    private RealNameUser mCurrentUser;
    /**
     * The one dialog tracked by popupDialog and goVerifyRealName; while it is showing, both refuse
     * to open another, and button handlers null it after dismissing.
     */
    private AlertDialog mDialog = null;
    /**
     * Holds the most recently started countdown, either the warning overlay's or a message
     * banner's; banner buttons cancel whatever timer this holds at click time, and releaseAll
     * cancels it.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * True while a verification request is pending; the verify dialog's cancel button does nothing
     * while it is set.
     */
    private boolean mIsChecking = false;
    /**
     * Set while popupDialog waits its one-second delay, so a second call in that window returns
     * instead of queueing another dialog.
     */
    private boolean mPrepareShowDlg = false;

    /**
     * Main-looper handler for the heartbeat and start-up result codes; created once by initHandler
     * and nulled by releaseAll, so every sender checks it for null.
     */
    private Handler mHandler;

    /**
     * Returns the shared instance, creating it on first use; the implicit constructor does no
     * work, so nothing runs until startWithGameWarning.
     */
    public static RealNameUserManager getInstance() {
        createInstance();
        return instance;
    }

    /**
     * Double-checked creation: the outer null test skips the lock after the first call, and the
     * inner test stops two threads that both passed the outer test from each building an instance.
     */
    private static void createInstance() {
        if (null == instance) {
            synchronized (RealNameUserManager.class) {
                if (null == instance) {
                    instance = new RealNameUserManager();
                }
            }
        }
    }

    /**
     * Chooses the start-up path for the stored player. With no row, a new guest gets a row and the
     * verify form. An unverified row gets a guest welcome and either the time-out dialog or the
     * verify form. A verified row gets a welcome naming the first eight characters of its uid.
     * Only startWithGameWarning calls this, after the warning overlay ends.
     */
    private void init() {
        // 调试沙盒环境下缩短心跳周期和时间限制
        if (AppUtils.isDebug() && RealNameUtils.isSandboxForRealNameVerify()) {
            // Debug sandbox values: 10,000 ms beats, a 60,000 ms guest limit and a 90,000 ms
            // weekday minor limit, so each limit is reached within a few beats.
            HEART_BEAT_RATE = 10 * 1000;
            LIMIT_ONE_HOUR = 1 * 60 * 1000;
            LIMIT_ONE_HALF_HOUR = (long) (LIMIT_ONE_HOUR * 1.5);
        }

        // The handler must exist before any branch below posts a result code to it.
        initHandler();

        final Context context = CustomActivityManager.getInstance().getApplicationContext();

        if (mUserDatabase == null) {
            mUserDatabase = new UserDatabase(context);
        }

        // The UUID names the current player across launches. On first run, or after logout clears
        // it, a fresh one is stored; the lookup below then finds no row and control goes to the
        // new-user branch.
        String currentUUID = BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID");
        if (TextUtils.isEmpty(currentUUID)) {
            currentUUID = UUID.randomUUID().toString();
            BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", currentUUID);
        }

        // null here means no row exists for this UUID yet.
        mCurrentUser = mUserDatabase.queryUserByUUID(currentUUID);
        if (null != mCurrentUser) {
            if (mCurrentUser.isRealNameVerified()) {
                if (mCurrentUser.isAdult()) {
                    // Verified adults have no limit, so any running heartbeat is stopped and none
                    // is started on this path.
                    stopAvoidDropInGameTimer();

                    String msg = AppUtils.getString(R.string.realname_msg_welcome_back);
                    // substring(0, 8) needs a uid of at least eight characters; the random UUID
                    // strings stored above are 36.
                    String welcome = String.format(msg, "用户:" + mCurrentUser.getUid().substring(0, 8));
                    String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
                    String okTxt = AppUtils.getString(R.string.realname_dlg_thanks);
                    // The OK button opens the player list with the new-player entry enabled. No
                    // cancel callback is passed, so when the five-second banner runs out it only
                    // hides.
                    showMessageBanner(5000, welcome, title, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerList(true, null);
                                }
                            });
                        }
                    }, okTxt, null);
                } else {
                    String msg = AppUtils.getString(R.string.realname_msg_welcome_back);
                    String welcome = String.format(msg, "用户:" + mCurrentUser.getUid().substring(0, 8));
                    String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
                    String okTxt = AppUtils.getString(R.string.realname_dlg_thanks);
                    // For a verified minor the limit logic must still start. It runs from the
                    // player list's cancel button or, because the banner's countdown calls its
                    // cancel callback on finish, when the banner times out without a tap.
                    showMessageBanner(5000, welcome, title, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerList(true, new CustomViewClickListener() {
                                        @Override
                                        public void onCustomViewClick() {
                                            realNameChildrenInitLogic();
                                        }
                                    });
                                }
                            });
                        }
                    }, okTxt, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            realNameChildrenInitLogic();
                        }
                    });
                }
            } else {
                // No verified names are on record, so there is no one to switch to and the guest
                // path starts directly.
                if (TextUtils.isEmpty(mUserDatabase.queryUserRealNames())) {
                    String msg = AppUtils.getString(R.string.realname_msg_welcome_back);
                    String welcome = String.format(msg, AppUtils.getString(R.string.realname_msg_welcome_guest));
                    // Two-second banner with no buttons; it simply hides when its countdown ends.
                    showMessageBanner(2000, welcome, null, null, null, null);

                    // The heartbeat starts before the timeout check, so play time keeps
                    // accumulating even while a dialog is open.
                    startAvoidDropInGameTimer();
                    // Guest time is cumulative across sessions, so a guest who used up the hour
                    // earlier is sent straight to the 90003 time-out dialog instead of the verify
                    // form.
                    if (isGuestModeTimeout()) {
                        if (null != mHandler) {
                            Message msgErr = mHandler.obtainMessage();
                            msgErr.what = 90003;
                            mHandler.sendMessage(msgErr);
                        }
                    } else {
                        goVerifyRealName();
                    }
                    // Records today's date, in yyyy-MM-dd form from getTime, as the row's active
                    // date.
                    String date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(getTime()));
                    mUserDatabase.updateUserActiveDate(date, mCurrentUser.getUid());
                } else {
                    String msg = AppUtils.getString(R.string.realname_msg_welcome_back);
                    String welcome = String.format(msg, AppUtils.getString(R.string.realname_msg_welcome_guest));
                    String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
                    String okTxt = AppUtils.getString(R.string.realname_dlg_thanks);
                    // Other players are verified on this device, so the guest may pick one from
                    // the list, which here hides the new-player entry. Closing the list, or
                    // letting the banner time out, continues with the guest logic.
                    showMessageBanner(5000, welcome, title, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showPlayerList(false, new CustomViewClickListener() {
                                        @Override
                                        public void onCustomViewClick() {
                                            guestModeInitLogic();
                                        }
                                    });
                                }
                            });
                        }
                        }, okTxt, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            guestModeInitLogic();
                        }
                    });
                }
            }
        } else {
            // First sight of this UUID: the timer starts, a zeroed row is inserted under the
            // stored UUID, and the verify form opens after its one-second delay.
            startAvoidDropInGameTimer();
            addNewUser2Database();
            goVerifyRealName();
        }
    }

    /**
     * Verified-minor start: begins counting time, then shows either the rest-time dialog or the
     * minutes left today.
     */
    private void realNameChildrenInitLogic() {
        startAvoidDropInGameTimer();
        showRealNameChildrenPopup();
    }

    /**
     * Guest start used after the player-list banner; the same steps as the first guest branch in
     * init.
     */
    private void guestModeInitLogic() {
        startAvoidDropInGameTimer();
        if (isGuestModeTimeout()) {
            if (null != mHandler) {
                Message msgErr = mHandler.obtainMessage();
                msgErr.what = 90003;
                mHandler.sendMessage(msgErr);
            }
        } else {
            goVerifyRealName();
        }
        String date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(getTime()));
        mUserDatabase.updateUserActiveDate(date, mCurrentUser.getUid());
    }

    /**
     * Builds the main-thread handler once. Codes come from checkToggleAvoidDropInGame or are
     * posted directly by init, guestModeInitLogic and showRealNameChildrenPopup; code 90000,
     * meaning no limit was reached, has no case and is ignored.
     */
    private void initHandler() {
        if (null == mHandler) {
            mHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    int type = msg.what;
                    String title;
                    String msgBranch;
                    String okButton;
                    // Default title, replaced only in the guest case.
                    title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
                    switch (type) {
                        case 90001:
                            TLog.i(TAG, "实名成年,可以触发关闭防沉迷");
                            // A verified adult needs no more counting, so the heartbeat ends.
                            stopAvoidDropInGameTimer();
                            break;
                        case 90002:
                            TLog.i(TAG, "触发防沉迷：夜间时间");
                            msgBranch = AppUtils.getString(R.string.avoid_drop_in_dlg_content_resttime);
                            okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
                            // Only a quit button is shown and the dialog is not cancelable, so
                            // leaving the game is the only choice.
                            popupDialog(title, msgBranch, okButton, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    quitGame();
                                }
                            }, null, null);
                            break;
                        case 90003:
                            // The guest dialog here shows zero remaining; 90003 is sent only once
                            // the guest hour is used.
                            int gusetTimeRemain = 0;
                            TLog.i(TAG, "触发防沉迷：游客模式已经超过一小时体验游戏时间");
                            title = AppUtils.getString(R.string.avoid_drop_in_dlg_title2);
                            msgBranch = AppUtils.getString(R.string.avoid_drop_in_dlg_content_guest);
                            msgBranch = String.format(msgBranch, gusetTimeRemain);
                            String cancel = AppUtils.getString(R.string.avoid_drop_in_dlg_verify);
                            okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                            // The first label goes into popupDialog's OK slot and opens
                            // verification; the second button quits.
                            popupDialog(title, msgBranch, cancel, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    goVerifyRealName();
                                }
                            }, okButton, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    quitGame();
                                }
                            });
                            break;
                        case 90004:
                            // No break: after logging, control falls into the 90005 case and shows
                            // the same quit dialog.
                            TLog.i(TAG, "触发防沉迷：未成年节假日模式已经超过三小时游戏时间");
                        case 90005:
                            TLog.i(TAG, "触发防沉迷：未成年平常日模式已经超过一小时游戏时间");
                            msgBranch = AppUtils.getString(R.string.avoid_drop_in_dlg_content_child);
                            // This code is sent only once the limit is reached, so the formatted
                            // count is fixed at 0.
                            msgBranch = String.format(msgBranch, 0);
                            okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_quit);
                            popupDialog(title, msgBranch, okButton, new CustomViewClickListener() {
                                @Override
                                public void onCustomViewClick() {
                                    quitGame();
                                }
                            }, null, null);
                            break;
                    }
                }
            };
        }
    }

    /**
     * Exits after a one-second pause on a background thread. The singleton is released first, so
     * the heartbeat, handler and database are closed before System.exit ends the process.
     */
    private void quitGame() {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            destory();
            System.exit(1); //系统清楚资源
        });
    }

    /**
     * Restarts the heartbeat. The first tick comes one period after the call and later ticks every
     * period, on the Timer's own thread rather than the UI thread.
     */
    private void startAvoidDropInGameTimer() {
        // 每个心跳周期累计一次前台游戏时间，后台不计时
        stopAvoidDropInGameTimer();
        mAvoidDropInGameTimer = new Timer();
        mAvoidDropInGameTimer.schedule(new TimerTask() {

            public void run() {
                TLog.i(TAG, "mAvoidDropInGameTimer running....");
                // Reloading by the stored UUID picks up changes made elsewhere, such as the row
                // swap after a successful verification.
                mCurrentUser = mUserDatabase.queryUserByUUID(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));

                // Time is added only while the app is in the foreground; a background tick neither
                // counts time nor checks limits.
                if (null != mUserDatabase && null != mCurrentUser && !CustomActivityManager.getInstance().isAppBackground()) {
                    // Each tick adds one full period to both counters. For example, 30 foreground
                    // ticks at 60,000 ms add 1,800,000 ms to each, half the guest hour.
                    mUserDatabase.updateUserDailyActiveTime(HEART_BEAT_RATE, mCurrentUser.getUid());
                    mUserDatabase.updateUserTotalActiveTime(HEART_BEAT_RATE, mCurrentUser.getUid());
                    // The check reads the counters back from the database, so it must come after
                    // the updates to see this tick.
                    int msgType = checkToggleAvoidDropInGame(mCurrentUser);
                    if (null != mHandler) {
                        Message msg = mHandler.obtainMessage();
                        // The code is handed to the main thread because the dialogs it triggers
                        // must be built on the UI thread.
                        msg.what = msgType;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }, HEART_BEAT_RATE, HEART_BEAT_RATE);
    }

    /**
     * Does nothing when no timer exists; cancel stops any ticks that have not started yet.
     */
    private void stopAvoidDropInGameTimer() {
        if (null != mAvoidDropInGameTimer) {
            mAvoidDropInGameTimer.cancel();
            mAvoidDropInGameTimer = null;
        }
    }

    /**
     * Inserts a zeroed guest row under the UUID already stored in shared preferences, so callers
     * must save the UUID first. Names and ID are empty strings, age and both time counters are 0,
     * and the first-entry time and active date come from one getTime reading.
     */
    private void addNewUser2Database() {
        RealNameUser user = new RealNameUser();
        user.setUid(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
        user.setNickName("");
        user.setRealName("");
        user.setID("");
        user.setAge(0l);
        long firstInTime = getTime();
        user.setFirstInTime(firstInTime);
        String date = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date(firstInTime));
        user.setActiveDate(date);
        user.setDailyActiveTime(0l);
        user.setTotalActiveTime(0l);
        if (null != mUserDatabase) {
            mUserDatabase.insertUser(user);
        }
    }

    /**
     * Maps a player to a result code in fixed order. A verified adult gets 90001, then anyone else
     * in rest hours gets 90002, then the limit for the player's kind applies, otherwise 90000.
     * Guests are measured by total time over all days against LIMIT_ONE_HOUR. Verified minors are
     * measured by today's time against three hours on a holiday, or LIMIT_ONE_HALF_HOUR otherwise.
     */
    public int checkToggleAvoidDropInGame(RealNameUser user) {
        if (user.isRealNameVerified() && user.isAdult()) {
            return 90001;
        }

        if (isRestDurationTime()) { //休息时间不能进入游戏：晚上10点到早上8点
            return 90002;
        }
        if (!user.isRealNameVerified()) { //未实名认证，按照游客模式来记录游戏时间
            Long gusetModeTotalActiveTime = mUserDatabase.queryUserTotalActiveTime(user.getUid());
            // At default rates, 59 ticks give 3,540,000 ms and return 90000; the 60th gives
            // 3,600,000 and returns 90003.
            if (gusetModeTotalActiveTime >= LIMIT_ONE_HOUR) {
                return 90003;
            }
        } else { //实名认证的未成年人：节假日可玩3小时，其它时间只能玩1个半小时
            Long childDailyActiveTime = mUserDatabase.queryUserDailyActiveTime(user.getUid());
            boolean isHoliday = isStatutoryholiday();
            if (isHoliday) {
                // The holiday limit is 10,800,000 ms, 180 default ticks; the weekday limit below
                // is 5,400,000 ms, 90 ticks.
                if (childDailyActiveTime >= LIMIT_ONE_HOUR * 3) {
                    return 90004;
                }
            } else {
                if (childDailyActiveTime >= LIMIT_ONE_HALF_HOUR) {
                    return 90005;
                }
            }
        }
        return 90000;
    }

    /**
     * Shows the avoid-drop-in dialog on the top activity after a one-second delay. It is
     * synchronized and guarded by mPrepareShowDlg and mDialog, so while one dialog is pending or
     * showing, further calls are dropped, not queued. An empty title hides the title row and
     * centres the text; an empty button label hides that button.
     */
    private synchronized void popupDialog(String title, String msg, String titleOK, CustomViewClickListener okClickListener, String titleCancel, CustomViewClickListener cancelClickListener) {
        if (mPrepareShowDlg) {
            return;
        }
        // Every early return below clears the flag again; otherwise later dialogs would be
        // refused.
        mPrepareShowDlg = true;
        //如果当前正在显示弹出框 则返回
        if (null != mDialog && mDialog.isShowing()) {
            mPrepareShowDlg = false;
            return;
        }
        // The activity is captured now and the dialog is built later on the UI thread with this
        // same activity.
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (null == topActivity) {
            mPrepareShowDlg = false;
            return;
        }

        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPrepareShowDlg = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(topActivity, R.style.StackedAlertDialogStyle);
                    View view;
                    view = LayoutInflater.from(topActivity).inflate(R.layout.dlg_layout_avoid_drop_in, null);
                    TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
                    TextView dialogContent = (TextView) view.findViewById(R.id.dialog_content);
                    TextView btnOK = (TextView) view.findViewById(R.id.btnOK);
                    TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
                    dialogTitle.setText(title);
                    dialogContent.setText(msg);
                    if (TextUtils.isEmpty(title)) {
                        dialogContent.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        dialogTitle.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(titleCancel)) {
                        btnCancel.setText(titleCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The field is dismissed and nulled before the callback runs, so a
                                // callback that opens another dialog or the verify form is not
                                // blocked by this one.
                                mDialog.dismiss();
                                mDialog = null;
                                if (null != cancelClickListener) {
                                    cancelClickListener.onCustomViewClick();
                                }
                            }
                        });
                    } else {
                        btnCancel.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(titleOK)) {
                        btnOK.setText(titleOK);
                        btnOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                mDialog = null;
                                if (null != okClickListener) {
                                    okClickListener.onCustomViewClick();
                                }
                            }
                        });
                    } else {
                        btnOK.setVisibility(View.GONE);
                    }
                    builder.setView(view);
                    // Not cancelable: back presses and outside taps do nothing, so the player must
                    // use a button.
                    builder.setCancelable(false);
                    mDialog = builder.create();
                    if (mDialog.isShowing()) {
                        return;
                    } else {
                        mDialog.show();
                    }
                }
            });

        });
    }

    /**
     * Shows the guest dialog after a two-second pause. The first button opens verification, and
     * the second quits only when deltaTime is exactly zero.
     */
    private void showGuestPopup() {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title2);
                    String msg = AppUtils.getString(R.string.avoid_drop_in_dlg_content_guest);
                    final long deltaTime = 60 - mUserDatabase.queryUserTotalActiveTime(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
                    msg = String.format(msg, deltaTime);
                    String cancel = AppUtils.getString(R.string.avoid_drop_in_dlg_verify);
                    String okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                    popupDialog(title, msg, cancel, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            goVerifyRealName();
                        }
                    }, okButton, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            if (0 == deltaTime) {
                                quitGame();
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * For a verified minor, sends 90002 during rest hours; otherwise shows the minutes left today
     * with a single button that quits only when none remain.
     */
    private void showRealNameChildrenPopup() {
        if (isRestDurationTime()) { //休息时间不能进入游戏：晚上10点到早上8点
            if (null != mHandler) {
                Message msgErr = mHandler.obtainMessage();
                msgErr.what = 90002;
                mHandler.sendMessage(msgErr);
            }
            return;
        }
        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title);
        String msg = AppUtils.getString(R.string.avoid_drop_in_dlg_content_child);
        Long childDailyActiveTime = mUserDatabase.queryUserDailyActiveTime(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
        boolean isHoliday = isStatutoryholiday();
        // For example, the weekday limit of 5,400,000 ms with 1,800,000 already played gives
        // 3,600,000 / 1000 / 60 = 60 minutes. On a holiday the limit doubles to 10,800,000, and
        // the same play leaves 150.
        long canPlayTime = (long) (LIMIT_ONE_HOUR * 1.5); //平常日只能玩1个半小时
        if (isHoliday) {
            canPlayTime = canPlayTime * 2; //节假日限三小时
        }
        long canPlayTimeMinutes = (canPlayTime - childDailyActiveTime) / 1000 / 60; //剩余分钟
        // Play past the limit would give a negative count, so it is clamped to zero, which also
        // switches the button to quit.
        if (canPlayTimeMinutes < 0) {
            canPlayTimeMinutes = 0;
        }
        msg = String.format(msg, canPlayTimeMinutes);
        String okButton = canPlayTimeMinutes == 0 ? AppUtils.getString(R.string.avoid_drop_in_dlg_quit) : AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
        // Copied into an effectively final local so the anonymous listener can read it.
        long finalCanPlayTimeMinutes = canPlayTimeMinutes;
        popupDialog(title, msg, okButton, new CustomViewClickListener() {
            @Override
            public void onCustomViewClick() {
                if (0 == finalCanPlayTimeMinutes) {
                    quitGame();
                }
            }
        }, null, null);
    }

    /**
     * Opens the real-name form after a one-second pause, unless a dialog is already showing or no
     * activity is on top. Name and ID are checked locally, then sent to RealNameApiHelper.verify.
     * On a "0000" response the current row gets the age, name and ID; if another row already holds
     * that ID, the player switches to it and the guest row is deleted.
     */
    private void goVerifyRealName() {
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != mDialog && mDialog.isShowing()) {
                        return;
                    }
                    final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
                    if (null == topActivity) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(topActivity, R.style.StackedAlertDialogStyle);
                    View view;
                    view = LayoutInflater.from(topActivity).inflate(R.layout.dlg_layout_realname, null);
                    final EditText dlgRealName = (EditText) view.findViewById(R.id.dialog_input_name);
                    final EditText dlgPersonalId = (EditText) view.findViewById(R.id.dialog_input_personal_id);
                    final FrameLayout dlgProgress = (FrameLayout) view.findViewById(R.id.dlg_progress);
                    // The ID field accepts only digits and the letter X, and requests a
                    // phone-style keypad.
                    dlgPersonalId.setKeyListener(new NumberKeyListener() {
                        @Override
                        protected char[] getAcceptedChars() {
                            char[] numberChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'X'};
                            return numberChars;
                        }

                        @Override
                        public int getInputType() {
                            return InputType.TYPE_CLASS_PHONE;
                        }
                    });
                    builder.setView(view);
                    builder.setCancelable(false);
                    // The null listeners are replaced after show, because getButton returns the
                    // buttons only once the dialog is shown. Setting listeners directly also stops
                    // AlertDialog's automatic dismiss, which keeps the form open during a request
                    // or after an input error.
                    builder.setPositiveButton(AppUtils.getString(R.string.realname_dlg_ok), null);
                    builder.setNegativeButton(AppUtils.getString(R.string.realname_dlg_cancel), null);
                    mDialog = builder.create();
                    if (mDialog.isShowing()) {
                        return;
                    } else {
                        mDialog.show();
                    }
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String realname = dlgRealName.getText().toString();
                            final String personalId = dlgPersonalId.getText().toString();
                            if (checkRealNameInfo(realname, personalId)) {
                                //调用验证接口
                                RealNameApiHelper.verify(RealNameUtils.getAliApiCode(), realname, personalId, new RealNameApiHelper.RealNameVerifyListener() {
                                    @Override
                                    public void onRealNameVerifyPassed(RealNameApiHelper.VerifiedRealNameUser user) {
                                        // UI changes are posted to the UI thread. The form closes
                                        // whatever the response code, after a success banner or an
                                        // error banner carrying respMessage.
                                        BaseApplication.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mIsChecking = false;
                                                dlgProgress.setVisibility(View.GONE);
                                                if ("0000".equals(user.respCode)) {
                                                    showMessageBanner(2000, AppUtils.getString(R.string.realname_dlg_success), null, null, null, null);
                                                } else {
                                                    showMessageBanner(2000, AppUtils.getString(R.string.realname_dlg_error) + user.respMessage, null, null, null, null);
                                                }
                                                mDialog.dismiss();
                                                mDialog = null;
                                            }
                                        });

                                        // Only a "0000" response changes stored data; the steps
                                        // below run on the callback's own thread, not the UI
                                        // thread.
                                        if (!"0000".equals(user.respCode)) {
                                            return;
                                        }

                                        // One row per ID: if this ID was verified before, that row
                                        // becomes current, the guest row under the old UUID is
                                        // deleted, and the stored UUID now points at the found
                                        // row, so the heartbeat's next reload follows it.
                                        RealNameUser userForThisPersonalId = mUserDatabase.queryUserByPersonalID(personalId);
                                        if (null != userForThisPersonalId) {
                                            mCurrentUser = userForThisPersonalId;
                                            String oldUUID = BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID");
                                            //该身份证号已有用户记录，删除当前游客模式的记录
                                            mUserDatabase.deleteByUUID(oldUUID);
                                            //保存DB中查到的用户ID
                                            BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", userForThisPersonalId.getUid());
                                        } else {
                                            mCurrentUser = mUserDatabase.queryUserByUUID(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
                                        }
                                        if (null != mCurrentUser) {
                                            // The API's age string is parsed as an int; a
                                            // non-numeric value throws NumberFormatException here,
                                            // before the row is saved.
                                            mCurrentUser.setAge((long) Integer.parseInt(user.age));
                                            mCurrentUser.setRealName(realname);
                                            mCurrentUser.setID(personalId);
                                            mUserDatabase.updateUser(mCurrentUser);
                                        }
                                    }

                                    @Override
                                    public void onRealNameVerifyFailed(final RealNameApiHelper.VerifiedRealNameUser user) {
                                        BaseApplication.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On failure the form stays open, so the player can
                                                // correct the input and send it again.
                                                mIsChecking = false;
                                                dlgProgress.setVisibility(View.GONE);
                                                showMessageBanner(2000, AppUtils.getString(R.string.realname_dlg_failed) + "\n" + user.respMessage, null, null, null, null);
                                            }
                                        });
                                    }
                                });
                                // Set after the request starts, so the cancel button is ignored
                                // until one of the callbacks clears it.
                                mIsChecking = true;
                                BaseApplication.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dlgProgress.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    });
                    mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel works only when no request is pending; a guest whose hour is
                            // used up and who cancels is made to quit.
                            if (!mIsChecking) {
                                mDialog.dismiss();
                                mDialog = null;
                                if (isGuestModeTimeout()) { //取消并且检测超时，直接退出游戏，
                                    quitGame();
                                }
                            }
                        }
                    });
                }
            });

        });
    }

    /**
     * Reads the row fresh from the database. It returns true only for an unverified row whose
     * total time has reached LIMIT_ONE_HOUR, and false when no row exists.
     */
    private boolean isGuestModeTimeout() {
        RealNameUser user = mUserDatabase.queryUserByUUID(BaseInternalManager.getLocalValueFromSP("CurrentRealNameUserUUID"));
        if (null != user) {
            if (!user.isRealNameVerified() && (LIMIT_ONE_HOUR - user.getTotalActiveTime() <= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates form input before any network call; a tester pair recognised by IDCardUtils skips
     * every check. Without a top activity it returns false, since no toast can be shown. The first
     * failing check wins: empty name, then empty ID, then an ID that IDCardUtils.IDCardValidate
     * rejects.
     */
    private boolean checkRealNameInfo(String realname, String personalId) {
        if (IDCardUtils.isTester(realname, personalId)) {
            return true;
        }
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (null == topActivity) {
            return false;
        }
        // A one-element array, so the anonymous Runnable can read the message chosen below.
        final String[] errorMsg = {""};
        boolean ret = true;
        if (TextUtils.isEmpty(realname)) {
            errorMsg[0] = AppUtils.getString(R.string.realname_dlg_empty_name);
        } else if (TextUtils.isEmpty(personalId)) {
            errorMsg[0] = AppUtils.getString(R.string.realname_dlg_empty_person_id);
        } else {
            try {
                if (!IDCardUtils.IDCardValidate(personalId)) {
                    errorMsg[0] = AppUtils.getString(R.string.realname_dlg_error_person_id);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(errorMsg[0])) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(topActivity, errorMsg[0], Toast.LENGTH_SHORT).show();
                }
            });
            ret = false;
        }
        return ret;
    }

    /**
     * Rest hours run from 22:00 to 08:00 the next morning.
     */
    private boolean isRestDurationTime() {
        return isCurrentInTimeScope(22, 0, 8, 0);
    }

    /**
     * 判断当前时间是否在指定的时间段内，支持跨天的时间段
     */
    public static boolean isCurrentInTimeScope(int beginhour, int beginmin, int endhour, int endmin) {
        // All three Time values start at the current instant, and only the hour and minute of
        // start and end are replaced, so both fall on today's date.
        boolean result = false;
        final long aDayInMillis = 1000 * 60 * 60 * 24;

        final long currentTimeMillis = getTime();

        final Time currentTime = new Time();
        currentTime.set(currentTimeMillis);

        final Time startTime = new Time();
        startTime.set(currentTimeMillis);
        startTime.hour = beginhour;
        startTime.minute = beginmin;

        final Time endTime = new Time();
        endTime.set(currentTimeMillis);
        endTime.hour = endhour;
        endTime.minute = endmin;

        // A start not before the end means the range crosses midnight. For 22:00 to 08:00, the
        // start first moves back to yesterday 22:00, so 03:00 falls inside. It is then restored to
        // today 22:00, so 23:00 also counts. 12:00 is after 08:00 and before 22:00, so it stays
        // false.
        if (!startTime.before(endTime)) {
            // 跨天的特殊情况(比如22:00-8:00)
            startTime.set(startTime.toMillis(true) - aDayInMillis);
            result = !currentTime.before(startTime) && !currentTime.after(endTime);

            startTime.set(startTime.toMillis(true) + aDayInMillis);
            if (!currentTime.before(startTime)) {
                result = true;
            }
        } else {
            // 普通情况(比如 8:00 - 14:00)
            result = !currentTime.before(startTime) && !currentTime.after(endTime);
        }
        return result;
    }

    /**
     * Treats a day as a holiday when its yyyy-MM-dd form appears in the year-specific lists, or
     * its MM-dd form appears in the fixed yearly list. Matching uses String.contains on
     * comma-joined text, so the year-specific lists cover only the years written in them.
     */
    private boolean isStatutoryholiday() {
        Long timestamp = getTime();
        Date date = new Date(timestamp);
        SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat MMdd = new SimpleDateFormat("MM-dd");
        Date newDate = new Date(timestamp);
        String yearMonthDay = yyyyMMdd.format(newDate);
        String monthDay = MMdd.format(newDate);
        String qingming = "2018-04-05,2019-04-05,2020-04-04,2021-04-04,2022-04-05"; //清明节
        String chunjie = "2019-02-04,2019-02-05,2019-02-06,2020-01-24,2020-01-25,2020-01-26,2021-02-11,2021-02-12,2021-02-13,2022-01-31,2022-02-01,2022-02-02,2023-01-21,2023-01-22,2023-01-23"; //春节
        String duanwu = "2018-06-18,2019-06-07,2020-06-25,2021-06-14,2022-06-03"; //端午节
        String zhongqiu = "2018-09-24,2019-09-13,2020-10-01,2021-09-21,2022-09-10"; //中秋节
        String holidays = "01-01,05-01,10-01,10-02,10-03"; //每年元旦,五一,国庆
        StringBuffer holiday = new StringBuffer();
        holiday.append(qingming).append(",").append(chunjie)
                .append(",").append(duanwu).append(",").append(zhongqiu).append(",").append(holidays);
        String dateStr = holiday.toString();
        return (dateStr.contains(yearMonthDay) || holidays.contains(monthDay));
    }

    /**
     * Asks the NTP server at TIME_SERVER for the time, waiting up to 5,000 ms, and returns the
     * server's receive timestamp in milliseconds since the epoch. Lookup and timeout errors
     * propagate to the caller; the finally block closes the UDP client either way.
     */
    public static long getNetworkTime() throws Exception {
        NTPUDPClient timeClient = new NTPUDPClient();
        timeClient.setDefaultTimeout(5000);
        try {
            InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            long returnTime = timeInfo.getMessage().getReceiveTimeStamp().getTime();   //服务器时间
            return returnTime;
        } finally {
            timeClient.close();
        }
    }

    /**
     * Current time in milliseconds from the device clock, also logged as yyyy-MM-dd HH:mm:ss;
     * every rest-hour, holiday and date check in this class reads time through here.
     */
    public static long getTime() {

        Long now = System.currentTimeMillis();
        String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(now));
        TLog.i(TAG, "Current Date is :" + date);
        return now;
    }

    /**
     * Entry point: covers the top activity's content view with the warning layout for three
     * seconds, then runs init. With no activity or content view it returns at once, and the player
     * logic does not start.
     */
    public synchronized void startWithGameWarning() {
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (null == topActivity) {
            return;
        }
        ViewGroup group = (ViewGroup) topActivity.findViewById(android.R.id.content);
        if (null == group) {
            return;
        }
        View layout = LayoutInflater.from(topActivity).inflate(R.layout.layout_game_warning, group, false);
        // The overlay is clickable so it takes the touches, and the game beneath cannot be used
        // while it shows.
        layout.setClickable(true);
        group.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Ticks every 50 ms with no work; only onFinish acts.
        mCountDownTimer = new CountDownTimer(3 * 1000, 50) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The overlay is hidden, not removed from the view tree.
                layout.setVisibility(View.GONE);
                //游戏警告栏结束后才能启动实名或游客模式逻辑
                init();
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Shows a full-screen list of verified names; queryUserRealNames returns them as one
     * comma-separated string, split into rows below. Tapping a name goes to changePlayer, and the
     * cancel entry hides the overlay and runs cancelListener. The new-player entry is offered only
     * when isRealNameVerified is true. Nothing is shown without an activity, names or a content
     * view.
     */
    public synchronized void showPlayerList(boolean isRealNameVerified, final CustomViewClickListener cancelListener) {
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (null == topActivity) {
            return;
        }
        final String usernames = mUserDatabase.queryUserRealNames();
        if (TextUtils.isEmpty(usernames)) {
            return;
        }
        ViewGroup group = (ViewGroup) topActivity.findViewById(android.R.id.content);
        if (null == group) {
            return;
        }
        View layout = LayoutInflater.from(topActivity).inflate(R.layout.layout_change_player, group, false);
        layout.setClickable(true);
        group.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ViewGroup content = (ViewGroup) layout.findViewById(R.id.realNameContent);
        // Kept invisible until the slide starts 100 ms later, so it never flashes at its final
        // position; the animation moves it down from one full height above over 200 ms.
        content.setVisibility(View.INVISIBLE);
        TranslateAnimation ctrlAnimationIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f);
        ctrlAnimationIn.setDuration(200);
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.setVisibility(View.VISIBLE);
                content.startAnimation(ctrlAnimationIn);
            }
        }, 100);
        TextView realNameNew = layout.findViewById(R.id.realNameNew);
        if (isRealNameVerified) {
            realNameNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
                    String okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
                    String cancel = AppUtils.getString(R.string.realname_dlg_cancel);
                    String msg = AppUtils.getString(R.string.realname_dlg_change_account2);
                    // Confirming starts a fresh guest; cancelling the dialog runs cancelListener,
                    // so a verified minor's limit logic still starts.
                    popupDialog(title, msg, okButton, new CustomViewClickListener() {
                        @Override
                        public void onCustomViewClick() {
                            layout.setVisibility(View.GONE);
                            // The UUID is saved before addNewUser2Database because that method
                            // reads it from shared preferences.
                            String currentUUID = UUID.randomUUID().toString();
                            BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", currentUUID);
                            addNewUser2Database(); //添加新用户
                            mCurrentUser = mUserDatabase.queryUserByUUID(currentUUID);
                            startAvoidDropInGameTimer();
                            goVerifyRealName();
                        }
                    }, cancel, cancelListener);
                }
            });
        } else {
            realNameNew.setVisibility(View.GONE);
        }
        TextView realNameCancel = layout.findViewById(R.id.realNameCancel);
        realNameCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.setVisibility(View.GONE);
                if (null != cancelListener) {
                    cancelListener.onCustomViewClick();
                }
            }
        });
        // List positions match this array, so the click handler indexes it directly by position.
        final String[] userList = usernames.split(",");
        final ListView realNameUsers = (ListView) layout.findViewById(R.id.realNameUsers);
        realNameUsers.setAdapter(new ArrayAdapter<String>(topActivity, android.R.layout.simple_list_item_1, userList));
        realNameUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String realname = userList[position];
                changePlayer(realname, cancelListener);
            }
        });
    }

    /**
     * Slides a banner onto the top activity for timerCount milliseconds. Each button shows only
     * when its label is non-empty; tapping it hides the banner, cancels the countdown and runs its
     * callback. When the countdown finishes, the banner hides and cancelClickListener runs even if
     * no cancel button was shown, so a timeout counts as cancel.
     */
    public void showMessageBanner(final long timerCount, final String msg, final String ok, final CustomViewClickListener okClickListener, final String cancel, final CustomViewClickListener cancelClickListener) {
        final Activity topActivity = CustomActivityManager.getInstance().getTopActivity();
        if (null == topActivity) {
            return;
        }
        //显示一个消息弹窗
        BaseApplication.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ViewGroup group = (ViewGroup) topActivity.findViewById(android.R.id.content);
                if (null == group) {
                    return;
                }
                View layout = LayoutInflater.from(topActivity).inflate(R.layout.layout_msg_banner, group, false);
                layout.setClickable(true);
                group.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                final ViewGroup content = (ViewGroup) layout.findViewById(R.id.msgBannerContent);
                content.setVisibility(View.INVISIBLE);
                TextView msgBannerContentBody = layout.findViewById(R.id.msgBannerContentBody);
                msgBannerContentBody.setText(msg);
                TranslateAnimation ctrlAnimationIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f);
                ctrlAnimationIn.setDuration(200);
                content.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        content.setVisibility(View.VISIBLE);
                        content.startAnimation(ctrlAnimationIn);
                    }
                }, 100);
                final TextView btnOK = layout.findViewById(R.id.msgBannerOK);
                if (TextUtils.isEmpty(ok)) {
                    btnOK.setVisibility(View.GONE);
                } else {
                    btnOK.setText(ok);
                    btnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layout.setVisibility(View.GONE);
                            mCountDownTimer.cancel();
                            if (null != okClickListener) {
                                okClickListener.onCustomViewClick();
                            }
                        }
                    });
                }
                TextView btnCancel = layout.findViewById(R.id.msgBannerCancel);
                if (TextUtils.isEmpty(cancel)) {
                    btnCancel.setVisibility(View.GONE);
                } else {
                    btnCancel.setText(cancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            layout.setVisibility(View.GONE);
                            mCountDownTimer.cancel();
                            if (null != cancelClickListener) {
                                cancelClickListener.onCustomViewClick();
                            }
                        }
                    });
                }
                mCountDownTimer = new CountDownTimer(timerCount, 50) {
                    @Override
                    public void onTick(long l) {
                        if (!TextUtils.isEmpty(ok)) {
                            // Adds a seconds counter to the OK label on every 50 ms tick. For a
                            // 5,000 ms banner, 4,950 ms left shows (5)s and 900 ms left shows
                            // (1)s, since l / 1000 + 1 rounds the remainder up.
                            btnOK.setText(String.format(ok + "(%d)s", l / 1000 + 1));
                        }
                    }

                    @Override
                    public void onFinish() {
                        layout.setVisibility(View.GONE);
                        if (null != cancelClickListener) {
                            cancelClickListener.onCustomViewClick();
                        }
                    }
                };
                mCountDownTimer.start();
            }
        });
    }

    /**
     * Switches to another verified player by name after confirmation. Only the stored UUID changes
     * before the game quits, so the switch takes effect when the next launch reaches init. An
     * empty name is logged and ignored, the current player's own name gives a toast, and an
     * unknown name does nothing.
     */
    public void changePlayer(String realname, CustomViewClickListener cancelClickListener) {
        if (TextUtils.isEmpty(realname)) {
            Log.e(TAG, "changePlayer: Player real name can not be a null obect!");
            return;
        }
        if (null != mCurrentUser && realname.equals(mCurrentUser.getRealName())) {
            BaseApplication.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.makeText(CustomActivityManager.getInstance().getTopActivity(), AppUtils.getString(R.string.realname_msg_already_current_user), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        final RealNameUser user = mUserDatabase.queryUserByRealName(realname);
        if (null != user) {
            String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title3);
            String okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
            String cancel = AppUtils.getString(R.string.realname_dlg_cancel);
            String msg = AppUtils.getString(R.string.realname_dlg_change_account);
            popupDialog(title, msg, okButton, new CustomViewClickListener() {
                @Override
                public void onCustomViewClick() {
                    // The chosen player's UUID becomes current; the departing player's row is left
                    // as it is.
                    BaseInternalManager.saveLocalValueToSP("CurrentRealNameUserUUID", user.getUid());
                    quitGame();
                }
            }, cancel, cancelClickListener);
        }
    }

    /**
     * After confirmation, removes the stored UUID and quits, so the next launch's init creates a
     * fresh UUID and a new guest row; rows already in the database are not touched here.
     */
    public void logout() {
        String title = AppUtils.getString(R.string.avoid_drop_in_dlg_title4);
        String okButton = AppUtils.getString(R.string.avoid_drop_in_dlg_ok);
        String cancel = AppUtils.getString(R.string.realname_dlg_cancel);
        String msg = AppUtils.getString(R.string.realname_dlg_logout);
        popupDialog(title, msg, okButton, new CustomViewClickListener() {
            @Override
            public void onCustomViewClick() {
                InternalInterfaceManager.cleanLocalValuce("CurrentRealNameUserUUID");
                quitGame();
            }
        }, cancel, null);
    }

    /**
     * Cancels the countdown, drops queued handler messages, stops the heartbeat and closes the
     * database. The handler is emptied before it is nulled, so messages already posted do not open
     * dialogs during shutdown.
     */
    private void releaseAll() {
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        stopAvoidDropInGameTimer();
        mUserDatabase.close();
    }

    /**
     * Releases and forgets the instance; a later getInstance builds a fresh one, which does
     * nothing until startWithGameWarning runs again.
     */
    public static void destory() {
        if (null != instance) {
            instance.releaseAll();
            instance = null;
        }
    }

    /**
     * Callback run when a dialog, banner or list button is pressed, or when a banner's countdown
     * finishes.
     */
    private interface CustomViewClickListener {
        void onCustomViewClick();
    }
}
