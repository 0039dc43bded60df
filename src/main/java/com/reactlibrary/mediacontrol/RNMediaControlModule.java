package com.reactlibrary.mediacontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * RNMediaControlModule defines an interface which can be used to control the playback state of the
 * device and the metadata to display on the system player.
 */
public class RNMediaControlModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ServiceConnection {
    // constants for playback state
    static final String STATE_PLAYING = "Playing";
    static final String STATE_PAUSED = "Paused";

    // A reference to the react context.
    private ReactApplicationContext reactContext;

    // A reference to the current parent activity name.
    private String boundActivityName;

    // The receiver that forwards commands to JS.
    private BroadcastReceiver receiver;

    /**
     * reactContext is set in initialize, not here, so it is null until initialize runs.
     */
    RNMediaControlModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNMediaControl";
    }

    @Override
    public void initialize() {
        // get and store react application context
        this.reactContext = this.getReactApplicationContext();

        // register lifecycle listener
        this.reactContext.addLifecycleEventListener(this);

        // prepare local broadcast manager filters
        IntentFilter filter = new IntentFilter();
        // Only these two actions reach JS; they come from MediaService through
        // LocalBroadcastManager.
        filter.addAction("play-command");
        filter.addAction("pause-command");

        // prepare local broadcast manager receiver
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // forward command to device broadcaster
                String action = intent.getAction();
                // The JS event name is the action itself, "play-command" or "pause-command", with
                // no payload.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(action, null);
            }
        };

        // register receiver
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(reactContext);
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Stopping the service here and in onHostDestroy ends the notification together with the React
     * host.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        // stop service
        reactContext.stopService(new Intent(reactContext, MediaService.class));

        // remove receiver and lifecycle listener
        LocalBroadcastManager.getInstance(reactContext).unregisterReceiver(receiver);
        reactContext.removeLifecycleEventListener(this);
    }

    @Override
    public void onHostDestroy() {
        // stop service
        reactContext.stopService(new Intent(reactContext, MediaService.class));
    }

    @Override
    public void onHostPause() {
        // context
        ReactApplicationContext context = this.reactContext;

        try {
            // reset activity on unbind
            Activity currentActivity = context.getCurrentActivity();
            // Unbinds only from the activity recorded in onServiceConnected. Unbinding a
            // connection that is not bound throws IllegalArgumentException, which is caught below.
            if (currentActivity != null && currentActivity.getLocalClassName().equals(boundActivityName)) {
                currentActivity.unbindService(this);
                boundActivityName = null;
            }
        } catch (IllegalArgumentException e) {
            // log error
            Log.e("MediaControl", "Failed to unbind from service", e);
        }
    }

    @Override
    public void onHostResume() {
        // context
        ReactApplicationContext context = this.reactContext;

        // bind to service
        Activity currentActivity = context.getCurrentActivity();
        // Binds only when no binding is recorded. The service is created if it is not yet running.
        if (currentActivity != null && boundActivityName == null) {
            // route volume keys to the voice call stream
            currentActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // bind to service
            currentActivity.bindService(new Intent(context, MediaService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // get current activity
        Activity currentActivity = this.reactContext.getCurrentActivity();

        // set handle in service if available
        if (currentActivity != null) {
            // set activity on service
            ((MediaService.LocalBinder) service).getService().setActivity(this.reactContext.getCurrentActivity());
            // The local class name is recorded so onHostPause can tell whether the current
            // activity holds the binding.
            boundActivityName = currentActivity.getLocalClassName();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // reset reference
        boundActivityName = null;
    }

    private void setServiceAction(String action, ReadableMap metadata) {
        // get context
        ReactApplicationContext context = this.reactContext;

        // startService throws IllegalStateException when background service starts are not
        // allowed; the command is then logged and lost.
        try {
            // get intent
            Intent intent = new Intent(context, MediaService.class);

            // set action
            intent.setAction(action);

            // convert metadata
            Bundle bundle = Arguments.toBundle(metadata);

            // set metadata as extras
            if (bundle != null) {
                // With null metadata no extras are added, and only the action is sent.
                intent.putExtras(bundle);
            }

            // start service
            context.startService(intent);
        } catch (IllegalStateException e) {
            // log error
            Log.e("RNMediaControl", "Failed to set action " + action, e);
        }
    }

    @ReactMethod
    public void setLanguageOptions(ReadableMap options) {
    }

    @ReactMethod
    public void setNowPlaying(ReadableMap options) {
        setServiceAction("setNowPlaying", options);
    }

    @ReactMethod
    public void setPlaybackState(String state) {
        // The state string is used directly as the service action, so it must match a case in
        // MediaService.onStartCommand; any other string is ignored there.
        setServiceAction(state, null);
    }
}
