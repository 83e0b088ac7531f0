/*
 * Turns light-sensor readings into on/off callbacks: the first value of each event, in lux, is
 * compared with a fixed threshold and reported to the one registered listener. Events that arrive
 * before a listener is set are dropped.
 */
package com.mivavia.smartflash;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class LightDetector implements SensorEventListener {

    private OnLightListener mListener;

    private static final float LIGHT_THRESHOLD = 1.0f;

    public interface OnLightListener {

        void onLighton();

        void onLightoff();
    }

    public void setOnLightListener(OnLightListener listener) {
        mListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (mListener != null) {
            float lux = event.values[0];

            // Only readings strictly above 1.0 lux count as light; exactly 1.0, or 0.4 lux,
            // reports onLightoff.
            if (lux > LIGHT_THRESHOLD) {
                mListener.onLighton();
            } else {
                mListener.onLightoff();
            }
        }

    }
}
