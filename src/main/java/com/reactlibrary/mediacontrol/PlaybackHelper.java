/*
 * Turns proximity sensor readings into a near or far flag for its callback, listening only between
 * setActive(true) and setActive(false).
 */
package com.reactlibrary.mediacontrol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the proximity sensor while active and reports 1 while something is near the screen
 * (the phone at the ear) and 0 when not.
 */
class PlaybackHelper implements SensorEventListener {
    interface Callback {
        void onHeadsetStateChanged(int state);
    }

    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final Callback callback;

    PlaybackHelper(Context context, Callback callback) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.callback = callback;
    }

    void setActive(boolean active) {
        if (active) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            // Unregistering removes this listener from every sensor, so no readings arrive after
            // deactivation.
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * With a maximum range of 5, a reading of 0 reports 1 and a reading of 5 reports 0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A proximity sensor reports its maximum range while nothing is near it.
        callback.onHeadsetStateChanged(event.values[0] < proximitySensor.getMaximumRange() ? 1 : 0);
    }

    /**
     * Accuracy changes are ignored; only the distance value drives the callback.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
