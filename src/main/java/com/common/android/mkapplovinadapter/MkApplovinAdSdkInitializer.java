/*
 * Runs requests that need the AppLovin SDK only after it has been initialised. While it is not yet
 * initialised, init queues each request and asks the SDK to initialise. The SDK's callback then
 * sets the flag and drains the queue, and after that init runs each request at once on the
 * caller's thread.
 */
package com.common.android.mkapplovinadapter;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.common.android.utils.TLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Initialises the AppLovin SDK once; requests made before it is up wait and run when it is (the SDK answers every
 * initialise call, and initialises only once).
 */
public class MkApplovinAdSdkInitializer {
    private static final String TAG = "MkApplovinAdSdkInitializer";
    private static MkApplovinAdSdkInitializer instance;

    /**
     * Set only in onSdkInitialized; this flag and pendingRequests are both guarded by this object.
     */
    private boolean bInitialized = false;
    private final List<Runnable> pendingRequests = new ArrayList<>();

    public static synchronized MkApplovinAdSdkInitializer getInstance() {
        if (instance == null) {
            instance = new MkApplovinAdSdkInitializer();
        }
        return instance;
    }

    public void init(Activity activity, Runnable request) {
        synchronized (this) {
            if (!bInitialized) {
                pendingRequests.add(request);
                // Each call made before initialisation queues its request and calls initializeSdk
                // again, so the first callback to arrive drains every request queued up to then.
                AppLovinSdk.getInstance(activity).initializeSdk(configuration -> onSdkInitialized());
                return;
            }
        }
        request.run();
    }

    private void onSdkInitialized() {
        List<Runnable> requests;
        synchronized (this) {
            TLog.d(TAG, "AppLovin SDK initialized, pending requests: " + pendingRequests.size());
            bInitialized = true;
            // The queue is copied and cleared under the lock and the requests run outside it, so a
            // request that calls init again runs directly instead of blocking or changing the list
            // being iterated.
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        for (Runnable request : requests) {
            request.run();
        }
    }
}
