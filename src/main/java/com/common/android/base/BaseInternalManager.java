/*
 * Provides a lazily created, process-wide singleton that owns a bounded general thread pool and a
 * scheduled pool. It also offers static helpers that persist string values, either in the "Local"
 * SharedPreferences or as files under the app's "Json" directory. Each file is named by the MD5
 * encoding of its key, so a write and a later read of the same key hit the same file. Both the
 * file writer and the context-taking file reader are static synchronized, so they serialize on the
 * class lock. File writes leave the main thread through runOnCurrentSubThread, and the async
 * reader and initAppDirs queue their work onto the same pool.
 */
package com.common.android.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.common.android.beans.CommonKeyBean;
import com.common.android.utils.AppUtils;
import com.common.android.utils.CustomActivityManager;
import com.common.android.utils.MD5Util;
import com.common.android.utils.TLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseInternalManager {
    /**
     * Created on the first getInstance call and not reassigned afterwards.
     */
    private static BaseInternalManager instance;
    private static String TAG = "BaseInternalManager";

    /**
     * Pool sizes follow the processor count: on a 4-core device the core size is 4 and the maximum
     * is 8.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT;
    private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE * 2;
    /**
     * Threads above the core size end after being idle this many seconds.
     */
    private static final int KEEP_ALIVE_SECONDS = 60;

    /**
     * Numbers worker threads from 1 upward; the AtomicInteger keeps numbers distinct when threads
     * are created concurrently. RejectedHandler also uses this factory, so its overflow threads
     * share the numbering.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MoKi-Thread-Pool-thread #" + mCount.getAndIncrement());
        }
    };
    private static final ThreadFactory sScheduledThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MoKi-Scheduled-Thread-Pool-thread #" + mCount.getAndIncrement());
        }
    };
    /**
     * The queue's capacity equals the core size, and ThreadPoolExecutor only adds threads beyond
     * the core once the queue is full. With 4 cores and no task finishing, tasks 1–4 start core
     * threads, 5–8 wait in the queue, 9–12 add extra threads up to 8, and the 13th goes to
     * RejectedHandler.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(CORE_POOL_SIZE);

    /**
     * Null until the background task started by initAppDirs sets them, so readers should wait for
     * onDirPrepared.
     */
    public static File APP_FILES_DIR = null;
    public static File App_CACHE_DIR = null;

    /**
     * Both pools are built lazily inside synchronized getters, so concurrent first callers share
     * one executor.
     */
    private ExecutorService cacheThreadPool = null;
    private ScheduledExecutorService scheduledThreadPool = null;

    private BaseInternalManager() {
    }

    public static BaseInternalManager getInstance() {
        if (instance == null) {
            synchronized (BaseInternalManager.class) {
                if (instance == null) {
                    instance = new BaseInternalManager();
                }
            }
        }
        return instance;
    }

    public synchronized ExecutorService getThreadPool() {
        if (cacheThreadPool == null) {
            cacheThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory,
                    new RejectedHandler()) {
                @Override
                public void execute(Runnable r) {
                    // Logs only after submitting, so in debug builds the counts show the pool
                    // state including the task just handed over.
                    super.execute(r);
                    if (AppUtils.isDebug()) {
                        String msg = "ActiveCount=" + this.getActiveCount()
                                + ", PoolSize=" + this.getPoolSize()
                                + ", Queue=" + this.getQueue().size();
                        TLog.w(TAG, msg);
                    }
                }
            };
        }
        return cacheThreadPool;
    }

    public synchronized ScheduledExecutorService getScheduledThreadPool() {
        if (scheduledThreadPool == null) {
            // Fixed core size equal to the processor count, named through the scheduled factory.
            scheduledThreadPool = Executors.newScheduledThreadPool(
                    Runtime.getRuntime().availableProcessors(), sScheduledThreadFactory);
        }
        return scheduledThreadPool;
    }

    /**
     * On the main looper thread the task is queued on the pool so the UI thread never blocks. On
     * any other thread it runs inline, so the caller waits until it finishes. A null runnable is
     * ignored.
     */
    public void runOnCurrentSubThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Thread thisThread = Thread.currentThread();
        if (thisThread == Looper.getMainLooper().getThread()) {
            TLog.i(TAG, "Call runOnCurrentSubThread: new thread ");
            getThreadPool().execute(runnable);
        } else {
            TLog.i(TAG, "Call runOnCurrentSubThread: origin thread = " + Thread.currentThread().getName());
            runnable.run();
        }
    }

    /**
     * Always queues on the pool, even when called from a worker thread.
     */
    public void runOnNewSubThread(Runnable runnable) {
        getThreadPool().execute(runnable);
    }

    /**
     * Instead of dropping a task when threads and queue are both full, starts a separate unpooled
     * thread for it, so it still runs but outside the MAXIMUM_POOL_SIZE limit.
     */
    private static class RejectedHandler implements RejectedExecutionHandler {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            TLog.e(TAG, "Thread pool is over the max task...");
            sThreadFactory.newThread(r).start();
        }

    }

    /**
     * store the value to sharedPreference
     */
    public static void saveLocalValueToSP(String key, String value) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        // Nothing is stored without an application context or for a null or empty value, so an
        // empty value can never overwrite an existing entry.
        if ((context != null) && (!TextUtils.isEmpty(value))) {
            TLog.d(TAG, key + " : " + value);
            SharedPreferences sp = context.getSharedPreferences("Local", Activity.MODE_PRIVATE);
            // apply() commits to disk asynchronously; the in-memory value is visible to
            // getLocalValueFromSP at once.
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * read local value by key async
     */
    public static void ReadLocalValueFromFile(final String key, final ReadFileListener listener) {
        // The file is read on a pool thread and the listener is called on that same worker thread.
        // A missing file, empty key or read error all reach the listener as "".
        BaseInternalManager.getInstance().getThreadPool().execute(() -> {
            String result = getLocalValueFromFile(key);
            if (TextUtils.isEmpty(result)) {
                result = "";
            }
            if (listener != null) {
                listener.onReadFileContent(result);
            }
        });
    }

    public static String getLocalValueFromSP(String keyName) {
        Context context = CustomActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("Local", Activity.MODE_PRIVATE);
            // Returns null when no context is available or the key was never saved.
            return sp.getString(keyName, null);
        }
        return null;
    }

    // return empty string when can not fild value by key.
    public static String getCommonKeyExtraValueByKey(String key) {
        // The "common_key" file holds JSON parsed into CommonKeyBean. "" is returned when the file
        // is missing or empty or parsing yields null; otherwise the bean's lookup result is
        // returned as is.
        String fileString = getLocalValueFromFile("common_key");
        if (!TextUtils.isEmpty(fileString)) {
            CommonKeyBean bean = AppUtils.fromJson(fileString, CommonKeyBean.class);
            if (bean != null) {
                return bean.getExtraDataByKey(key);
            }
        }
        return "";
    }

    /**
     * save to file
     */
    private static synchronized void writeToFile(Context context, String keyname, String value) {
        TLog.i(TAG, "#### write to file on thread:" + Thread.currentThread().getName());
        // Hashing the key gives a fixed-form file name for any key string; getLocalValueFromFile
        // applies the same hash to find it.
        String filename = MD5Util.getValueEncodeByMD5(keyname);
        File file = new File(getJsonCachedDirPath(context), filename);
        // The previous file is removed so the key's content is fully replaced by the new value.
        if (file.exists()) {
            file.delete();
        }
        TLog.i(TAG, "#### write file:" + file.getAbsolutePath());
        BufferedWriter writer = null;
        try {
            file.createNewFile();
            TLog.d(TAG, "saveLocalValueToFile:" + file.getAbsolutePath());
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(value);
            writer.flush();
        } catch (IOException e) {
            // I/O failures are only printed; callers receive no signal that the write failed.
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void saveLocalValueToFile(Context context, String keyname, String value) {
        if (TextUtils.isEmpty(keyname)) {
            return;
        }
        // From the main thread the write is queued and this returns at once. From a background
        // thread the file is written before this returns.
        getInstance().runOnCurrentSubThread(() -> writeToFile(context, keyname, value));
    }

    public static void saveLocalValueToFile(final String keyname, final String value) {
        if (TextUtils.isEmpty(keyname)) {
            return;
        }
        // A null context makes getJsonCachedDirPath fall back to the application context.
        saveLocalValueToFile(null, keyname, value);

    }

    /**
     * Returns null for an empty key, a missing file or a read error, and "" for a file that exists
     * but is empty.
     */
    public static synchronized String getLocalValueFromFile(Context context, String keyname) {
        if (TextUtils.isEmpty(keyname)) {
            return null;
        }
        String filename = MD5Util.getValueEncodeByMD5(keyname);
        File file = new File(getJsonCachedDirPath(context), filename);
        TLog.d(TAG, "getLocalValueFromFile:" + file.getAbsolutePath());
        if (file.exists()) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            int c;
            try {
                reader = new BufferedReader(new FileReader(file));
                // Reads one char at a time through FileReader, so the platform default charset
                // decodes the bytes.
                while ((c = reader.read()) != -1) {
                    sb.append((char) c);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }
        return null;
    }

    public static String getLocalValueFromFile(String keyname) {
        if (TextUtils.isEmpty(keyname)) {
            return null;
        }
        return getLocalValueFromFile(null, keyname);
    }

    /**
     * Resolves <filesDir>/Json, creating the directory on first use, and returns null when no
     * context can be found.
     */
    private static String getJsonCachedDirPath(Context context) {
        Context _context = context;
        if (_context == null) {
            _context = CustomActivityManager.getInstance().getApplicationContext();
        }
        if (_context != null) {
            StringBuffer sb = new StringBuffer(_context.getFilesDir().getAbsolutePath());
            sb.append(File.separator);
            sb.append("Json");
            File cachedirs = new File(sb.toString());
            if (!cachedirs.exists()) {
                cachedirs.mkdirs();
                TLog.d(TAG, "getJsonCachedDirPath:" + sb);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * save App files path and cache path to local variable
     */
    public static void initAppDirs(Context context, PrepareDirListener listener) {
        // With a null context nothing is scheduled and the listener is never called.
        if (context == null) {
            return;
        }
        BaseInternalManager.getInstance().runOnNewSubThread(() -> {
            // Only fields that are still null are filled, so later calls keep the first values,
            // yet the listener still fires on every call.
            if (APP_FILES_DIR == null) {
                APP_FILES_DIR = context.getFilesDir();
            }
            if (App_CACHE_DIR == null) {
                App_CACHE_DIR = context.getCacheDir();
            }
            if (listener != null) {
                listener.onDirPrepared();
            }
        });
    }

    /**
     * Invoked on a pool worker thread, so UI work inside it must be posted to the main thread.
     */
    public interface ReadFileListener {
        void onReadFileContent(String content);
    }

    public interface PrepareDirListener {
        void onDirPrepared();
    }
}
