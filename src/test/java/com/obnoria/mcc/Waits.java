package com.obnoria.mcc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Dispatcher;

public final class Waits {
    private Waits() {
    }

    /** Waits (at most 10 s) until the app's HTTP calls have ended, then runs what they posted to the main thread. */
    public static void forServerCalls() throws InterruptedException {
        Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // Counts both running and queued calls; after 100 rounds (10 s) it goes on even if calls
        // remain.
        for (int i = 0; i < 100 && dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0; i++) {
            Thread.sleep(100);
        }
        // Callbacks posted to the main thread run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
