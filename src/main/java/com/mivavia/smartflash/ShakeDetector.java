/*
 * Turns accelerometer events into shake callbacks: onSensorChanged scales each reading to
 * multiples of gravity and, when the total force exceeds 2.7 g, calls the listener set through
 * setOnShakeListener, then ignores further shakes for half a second judged by the event's own
 * nanosecond timestamp.
 */
package com.mivavia.smartflash;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private OnShakeListener mListener;

    // Force against gravity, in g, that counts as a shake.
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    // One shake is many events: after one is reported, others are ignored for this long.
    private static final long SHAKE_INTERVAL_NS = 500000000L;

    /**
     * Time of the last reported shake in event nanoseconds; as it starts at 0, the first strong
     * event stamped half a second or later reports.
     */
    private long mShakeTimestamp;

    public interface OnShakeListener {

        void onShake();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (mListener != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
            float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
            float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

            // At rest this is about 1 g; a reading of (30, 0, 5) m/s² gives about 3.1 g and counts
            // as a shake.
            double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > SHAKE_THRESHOLD_GRAVITY
                    && event.timestamp - mShakeTimestamp >= SHAKE_INTERVAL_NS) {
                mShakeTimestamp = event.timestamp;
                mListener.onShake();
            }
        }

    }
}
