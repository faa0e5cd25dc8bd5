/*
 * Turns accelerometer readings into one of four rotation values and calls the subclass's
 * onOrientationChanged only when that value changes. The class only holds the sensor manager, the
 * default accelerometer and the caller's handler. Registering and unregistering sensorListener is
 * up to the caller, and the listener remembers the last reported rotation until reset.
 */
package com.netease.nrtc.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Watches the accelerometer and reports the display rotation (Surface.ROTATION_*) the device is
 * held in; callers register {@link #sensorListener} themselves while holding {@link #lock}.
 */
public abstract class WindowOrientationListener {
    public final Object lock = new Object();
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final int sensorRate = SensorManager.SENSOR_DELAY_UI;
    public final Handler sensorHandler;
    public final SensorListener sensorListener = new SensorListener();
    public boolean enabled;

    protected WindowOrientationListener(Context context, Handler handler) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer, so sensor can be
        // null here.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorHandler = handler;
    }

    public abstract void onOrientationChanged(int rotation);

    public final class SensorListener implements SensorEventListener {
        private int rotation = -1;

        public void reset() {
            // After a reset, the next tilted reading is reported even if it matches the rotation
            // reported before.
            rotation = -1;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // lying flat gives no direction
            if (Math.max(Math.abs(x), Math.abs(y)) < 4.0F) {
                return;
            }
            // The axis with the larger magnitude decides. x = 9.5, y = 1.0 gives 1; x = -9.5 gives
            // 3; y = 9.5 gives 0; y = -9.5 gives 2. Equal magnitudes go to the y branch.
            int newRotation = Math.abs(x) > Math.abs(y) ? (x > 0 ? 1 : 3) : (y > 0 ? 0 : 2);
            if (newRotation != rotation) {
                rotation = newRotation;
                onOrientationChanged(newRotation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
