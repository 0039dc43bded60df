/*
 * Runs timeouts and intervals requested from JavaScript on a native Handler, and reports each
 * firing to JavaScript as a "fire-timeout" or "fire-interval" device event carrying the caller's
 * timer ID. initialize must run before any scheduling, because setTimeout and setInterval return
 * without scheduling until it has set the context and handler. Each scheduled runnable is stored
 * in timerMap under its ID so clearTimer can find and remove it. Teardown drops every pending
 * callback at once.
 */
package com.reactlibrary;

import android.os.Handler;
import android.util.SparseArray;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNTimerModule extends ReactContextBaseJavaModule {

    /**
     * Keyed by the JavaScript timer ID; a later set call with the same ID replaces the stored
     * runnable.
     */
    private final SparseArray<Runnable> timerMap = new SparseArray<>();
    private ReactApplicationContext reactAppContext;
    private Handler handler;

    private static final Class<DeviceEventManagerModule.RCTDeviceEventEmitter> emitter = DeviceEventManagerModule.RCTDeviceEventEmitter.class;

    RNTimerModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "RNTimer";
    }

    @Override
    public void initialize() {
        reactAppContext = getReactApplicationContext();
        // A Handler built with no arguments uses the looper of the thread calling initialize, so
        // every timer runs on that thread.
        handler = new Handler();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Passing null removes every pending callback and message, which stops all timers. The
        // handler is then nulled so later set calls do nothing.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    // Public Methods:

    @ReactMethod
    public void clearTimeout(Integer timerID) { clearTimer(timerID); }

    @ReactMethod
    public void clearInterval(Integer timerID) { clearTimer(timerID); }

    @ReactMethod
    public void setTimeout(Integer timerID, Integer delay) {
        if (reactAppContext == null || handler == null) {
            return;
        }

        TimeoutRunnable action = new TimeoutRunnable(reactAppContext, handler);
        timerMap.put(timerID, action);
        action.scheduleTimeout(timerID, delay);
    }

    @ReactMethod
    public void setInterval(Integer timerID, Integer delay) {
        if (reactAppContext == null || handler == null) {
            return;
        }

        IntervalRunnable action = new IntervalRunnable(reactAppContext, handler);
        timerMap.put(timerID, action);
        action.scheduleInterval(timerID, delay);
    }

    // Private Methods:

    private void clearTimer(int timerID) {
        Runnable action = timerMap.get(timerID);
        if (action != null) {
            // Removing callbacks stops a pending timeout, or the next repeat of an interval,
            // because IntervalRunnable reposts itself.
            handler.removeCallbacks(action);
            timerMap.remove(timerID);
        }
    }

    // Nested Classes

    private static class TimeoutRunnable implements Runnable {
        private final ReactApplicationContext reactContext;
        private final Handler handler;
        private int timerID;

        TimeoutRunnable(ReactApplicationContext context, Handler handler) {
            this.reactContext = context;
            this.handler = handler;
        }

        /**
         * The delay is in milliseconds; for example, setTimeout(7, 500) emits "fire-timeout" with
         * 7 about half a second later.
         */
        void scheduleTimeout(int timerID, int delay) {
            this.timerID = timerID;
            handler.postDelayed(this, delay);
        }

        @Override
        public void run() {
            reactContext
                    .getJSModule(emitter)
                    .emit("fire-timeout", timerID);
        }
    }

    private static class IntervalRunnable implements Runnable {

        private final ReactApplicationContext reactContext;
        private final Handler handler;
        private int timerID;
        private int delay;

        IntervalRunnable(ReactApplicationContext context, Handler handler) {
            this.reactContext = context;
            this.handler = handler;
        }

        void scheduleInterval(int timerID, int delay) {
            this.timerID = timerID;
            this.delay = delay;
            handler.postDelayed(this, delay);
        }

        @Override
        public void run() {
            reactContext
                    .getJSModule(emitter)
                    .emit("fire-interval", timerID);
            // Reposting after each emit makes the interval repeat every delay milliseconds until
            // clearTimer removes it.
            handler.postDelayed(this, delay);
        }
    }
}
