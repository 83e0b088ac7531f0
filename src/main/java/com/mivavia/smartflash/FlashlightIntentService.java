package com.mivavia.smartflash;

import android.app.IntentService;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

/**
 * Lights and darkens the torch on Android 5.0 and 5.1, where MainActivity sends it the
 * TURN_ON and TURN_OFF actions. The service ends after each intent, so the open camera is kept
 * in a static field from one intent to the next.
 */
public class FlashlightIntentService extends IntentService {

    public static final String ACTION_TURN_ON = "com.mivavia.smartflash.TURN_ON";
    public static final String ACTION_TURN_OFF = "com.mivavia.smartflash.TURN_OFF";

    private static Camera camera;

    public FlashlightIntentService() {
        super("FlashlightIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_TURN_ON.equals(intent.getAction())) {
            if (camera == null) {
                camera = Camera.open();
            }
            Parameters p = camera.getParameters();
            p.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
            camera.startPreview();
        } else if (ACTION_TURN_OFF.equals(intent.getAction()) && camera != null) {
            // MainActivity also sends TURN_OFF when the torch was never lit (at every resume).
            Parameters p = camera.getParameters();
            p.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
