/*
 * Checks the torch round trip of FlashlightIntentService under Robolectric: TURN_ON leaves the
 * service's camera in torch mode and previewing, and TURN_OFF, handled by a second service
 * instance, turns that same camera off, stops its preview and releases it.
 */
package com.mivavia.smartflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightIntentServiceTest {

    private Intent intent(String action) {
        // Built as MainActivity's turnOnFlashLight and turnOffFlashLight build it on API 21 and 22.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlashlightIntentService.class);
        intent.setAction(action);
        return intent;
    }

    @Test
    public void turnOnLightsTorchAndTurnOffReleasesCamera() {
        FlashlightIntentService service = Robolectric.setupService(FlashlightIntentService.class);
        service.onHandleIntent(intent("com.mivavia.smartflash.TURN_ON"));
        // The field is private, so reflection reads it; holding this reference lets the asserts
        // check the camera after TURN_OFF sets the field to null.
        Camera camera = ReflectionHelpers.getStaticField(FlashlightIntentService.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        // A new instance can turn the torch off only because the camera sits in a static field
        // shared by instances.
        Robolectric.setupService(FlashlightIntentService.class)
                .onHandleIntent(intent("com.mivavia.smartflash.TURN_OFF"));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
    }
}
