/*
 * Drives MainActivity through Robolectric as a user would and checks the outcome: torch state from
 * the shadow CameraManager, images and backgrounds by resource id, toasts, dialogs, saved
 * preference entries, media players made for the click sound, and process kills. start() builds a
 * device with a flash flag, camera "0", an accelerometer and a light sensor, and send() feeds
 * those sensors events on a private clock. Static state such as ADcounter and SDK_INT is set by
 * reflection inside the tests that need it.
 */
package com.mivavia.smartflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled by the create listener with the shadow of each MediaPlayer made, so tests count click
     * sounds and read their source and state.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraManager cameraManager;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor light;
    /**
     * Nanosecond clock for sent sensor events; starting at one second puts the first strong
     * reading well past a zero last-shake time.
     */
    private long eventTime = 1000000000L;

    @Before
    public void describeSound() {
        // Registers the flash_sound resource URI with the shadow player so a player built from
        // R.raw.flash_sound can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.mivavia.smartflash/"
                + R.raw.flash_sound), new ShadowMediaPlayer.MediaInfo(40, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Starts MainActivity from the launcher on a device with a camera "0", both sensors and, if asked, a flash. */
    private void start(boolean flash) {
        Context app = RuntimeEnvironment.getApplication();
        // With false, the activity is expected to show its error dialog instead of using the
        // torch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Every test starts from this intent, so it must still resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is added only on a test's first start; a second start reuses it, as the
        // application's CameraManager still holds it.
        if (controller == null) {
            shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        // Sensors are added before setup() so they exist when the activity registers listeners on
        // resume; send() targets the newest ones.
        sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(accelerometer);
        sensors.addSensor(light);
        activity = controller.setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The shadow drawable reports the resource it was inflated from, so images compare directly
     * with R.drawable ids.
     */
    private int shownImage() {
        return shadowOf(((ImageButton) view(R.id.button_on_off)).getDrawable()).getCreatedFromResId();
    }

    private int background(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private boolean torch() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    /**
     * Each event is stamped 100 ms after the previous one, inside the 500 ms gap ShakeDetector
     * needs between shakes.
     */
    private void send(Sensor sensor, float... values) {
        eventTime += 100000000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(eventTime).build());
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * ShadowProcess records Process.killProcess instead of ending the JVM, so tests can assert the
     * app tried to end itself.
     */
    private boolean killed() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    @Test
    public void launcherOpensTorchScreen() {
        start(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.off, shownImage());
        assertFalse(torch());
        assertEquals("SENSOR Off", text(R.id.LightOp));
        assertEquals("SHAKE OFF", text(R.id.ShakeOp));
        assertEquals(R.drawable.button_bg_red, background(R.id.ShakeOp));
        assertEquals(View.VISIBLE, view(R.id.AdView).getVisibility());
        assertTrue(activity.mInterstitialAdmain.isLoaded());
    }

    @Test
    public void torchButtonTogglesCameraTorchWithImageAndSound() {
        start(true);
        // Drops players made before the clicks, so the counts below cover one sound per toggle.
        players.clear();
        view(R.id.button_on_off).performClick();
        assertTrue(torch());
        assertEquals(R.drawable.on, shownImage());
        assertEquals(1, players.size());
        assertEquals(R.raw.flash_sound, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        view(R.id.button_on_off).performClick();
        assertFalse(torch());
        assertEquals(R.drawable.off, shownImage());
        assertEquals(2, players.size());
    }

    @Test
    public void deviceWithoutFlashShowsErrorDialog() {
        start(false);
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Error !!", ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("Your device doesn't support flash light!",
                ((TextView) alert.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void sensorModeLightsTorchAndFollowsLightReadings() {
        start(true);
        // Shake goes on first so the next click shows that enabling sensor mode turns shake mode
        // off.
        view(R.id.ShakeOp).performClick();
        view(R.id.LightOp).performClick();
        assertEquals("SENSOR ON", text(R.id.LightOp));
        assertEquals("SHAKE OFF", text(R.id.ShakeOp));
        assertEquals(R.drawable.button_bg_green, background(R.id.LightOp));
        assertTrue(prefs(MainActivity.LIGHTPREFERENCES).contains(MainActivity.PreLight));
        assertFalse(prefs(MainActivity.SHAKEPREFERENCES).contains(MainActivity.PreShake));
        assertTrue(torch());

        // The test expects 1.5 to darken the torch with "Light on" and 1.0 to relight it with
        // "Light off".
        send(light, 1.5f);
        assertFalse(torch());
        assertEquals("Light on", ShadowToast.getTextOfLatestToast());
        send(light, 1.0f);
        assertTrue(torch());
        assertEquals("Light off", ShadowToast.getTextOfLatestToast());

        view(R.id.LightOp).performClick();
        assertEquals("SENSOR Off", text(R.id.LightOp));
        assertFalse(prefs(MainActivity.LIGHTPREFERENCES).contains(MainActivity.PreLight));
        // With sensor mode off, a bright reading leaves the torch lit, so the light listener no
        // longer acts.
        send(light, 50f);
        assertTrue(torch());
    }

    @Test
    public void shakeModeTogglesTorchOncePerShake() {
        start(true);
        // Whatever these clicks did, enabling shake mode must leave sensor mode off and the torch
        // dark.
        view(R.id.LightOp).performClick();
        view(R.id.button_on_off).performClick();
        view(R.id.ShakeOp).performClick();
        assertEquals("SHAKE ON", text(R.id.ShakeOp));
        assertEquals("SENSOR Off", text(R.id.LightOp));
        assertTrue(prefs(MainActivity.SHAKEPREFERENCES).contains(MainActivity.PreShake));
        assertFalse(prefs(MainActivity.LIGHTPREFERENCES).contains(MainActivity.PreLight));
        assertFalse(torch());
        int toasts = ShadowToast.shownToastCount();

        // A phone at rest measures 1 g, under the 2.7 g threshold, so nothing toggles.
        send(accelerometer, 0f, 0f, SensorManager.GRAVITY_EARTH);
        assertFalse(torch());
        // Each reading is about 3.1 g (30/9.81 ≈ 3.06, z ≈ 0.51); 100 ms apart, only the first
        // passes the half-second gate, so one toggle and one toast.
        send(accelerometer, 30f, 0f, 5f);
        send(accelerometer, -30f, 0f, 5f);
        send(accelerometer, 30f, 0f, 5f);
        assertTrue(torch());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("shake", ShadowToast.getTextOfLatestToast());

        // A full second on, the next strong reading would pass the gate, so a torch still lit
        // proves disabled shake mode stopped the reaction.
        eventTime += 1000000000L;
        view(R.id.ShakeOp).performClick();
        assertEquals("SHAKE OFF", text(R.id.ShakeOp));
        send(accelerometer, 30f, 0f, 5f);
        assertTrue(torch());
    }

    @Test
    public void savedModeAndSoundComeBackAtNextStart() {
        // commit() writes synchronously, so the entries exist before the activity reads them at
        // start.
        prefs(MainActivity.LIGHTPREFERENCES).edit().putString(MainActivity.PreLight, "enabled").commit();
        prefs(MainActivity.SOUNDPREFERENCES).edit().putString(MainActivity.PreSound, "enabled").commit();
        start(true);
        assertEquals("SENSOR ON", text(R.id.LightOp));
        // A stored sound entry means the click sound is off, as in the menu test where it mutes
        // the toggle.
        assertFalse(activity.soundoption);

        // Light and shake entries are now both stored; the test expects shake mode to win.
        prefs(MainActivity.SHAKEPREFERENCES).edit().putString(MainActivity.PreShake, "enabled").commit();
        start(true);
        assertEquals("SHAKE ON", text(R.id.ShakeOp));
        assertEquals("SENSOR Off", text(R.id.LightOp));
        assertEquals(R.drawable.button_bg_green, background(R.id.ShakeOp));
    }

    @Test
    public void soundMenuItemSwitchesClickSound() {
        start(true);
        Toolbar bar = (Toolbar) view(R.id.action_bar);
        // Called by hand so the sound title reflects the current setting before it is read.
        activity.onPrepareOptionsMenu(bar.getMenu());
        assertEquals("Sound off", bar.getMenu().findItem(R.id.sound).getTitle());

        // The first click stores the sound entry, muting toggles and offering "Sound on".
        assertTrue(shadowOf(activity).clickMenuItem(R.id.sound));
        assertTrue(prefs(MainActivity.SOUNDPREFERENCES).contains(MainActivity.PreSound));
        activity.onPrepareOptionsMenu(bar.getMenu());
        assertEquals("Sound on", bar.getMenu().findItem(R.id.sound).getTitle());
        players.clear();
        view(R.id.button_on_off).performClick();
        assertTrue(torch());
        assertTrue(players.isEmpty());

        // The second click removes the entry, so the next toggle makes exactly one player again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.sound));
        assertFalse(prefs(MainActivity.SOUNDPREFERENCES).contains(MainActivity.PreSound));
        view(R.id.button_on_off).performClick();
        assertEquals(1, players.size());
    }

    @Test
    public void aboutMenuOpensAboutScreenWithoutEndingProcess() {
        start(true);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Leaving for About must not kill the process, unlike leaving the app in the exit test.
        controller.pause().stop();
        assertFalse(killed());

        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        View content = screen.findViewById(android.R.id.content);
        assertTrue(content.isShown());
        ArrayList<View> found = new ArrayList<>();
        content.findViewsWithText(found, "SmartFlash", View.FIND_VIEWS_WITH_TEXT);
        content.findViewsWithText(found, screen.getString(R.string.about_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, found.size());
    }

    @Test
    public void exitBackAndLeavingEndTheProcess() {
        start(true);
        // Exit menu, back press, and pause plus stop each end the process; clearing the record
        // between them keeps each assertion to its own step.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.exit));
        assertTrue(killed());
        ShadowProcess.clearKilledProcesses();
        activity.onBackPressed();
        assertTrue(killed());
        ShadowProcess.clearKilledProcesses();
        controller.pause().stop();
        assertTrue(killed());
    }

    @Test
    public void everySixthTurnOffShowsInterstitialAndReloadsIt() {
        start(true);
        // ADcounter is static and may hold a count from earlier tests in this JVM, so it is reset
        // to make the sixth turn-off predictable.
        ReflectionHelpers.setStaticField(MainActivity.class, "ADcounter", 0);
        for (int i = 1; i <= 6; i++) {
            // No log before each pair; the sixth turn-off shows the interstitial, whose show()
            // writes the single log line under this tag.
            assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
            view(R.id.button_on_off).performClick();
            view(R.id.button_on_off).performClick();
        }
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // The ad must be loaded again after it closed.
        assertTrue(activity.mInterstitialAdmain.isLoaded());
    }

    @Test
    public void pauseDarkensTorchAndRemovesListenersResumeRegistersThem() {
        start(true);
        // Two listeners, matching the two sensors added in start().
        assertEquals(2, sensors.getListeners().size());
        view(R.id.button_on_off).performClick();
        assertTrue(torch());
        controller.pause();
        // Pausing darkens a lit torch and unregisters every sensor listener.
        assertFalse(torch());
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertEquals(2, sensors.getListeners().size());
        // Resuming re-registers listeners but leaves the torch dark and the off image shown.
        assertFalse(torch());
        assertEquals(R.drawable.off, shownImage());
    }

    @Test
    public void legacyCameraLightsTorchBelowLollipopAlsoAfterAbout() {
        // SDK_INT is static for the whole JVM, so finally restores it even when an assertion
        // fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            // Without flash, KitKat also gets the error dialog; start(true) then builds a second
            // activity that reuses camera "0".
            start(false);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            start(true);
            // Below Lollipop the test expects a legacy Camera in the activity's private camera
            // field.
            Camera camera = ReflectionHelpers.getField(activity, "camera");
            view(R.id.button_on_off).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertTrue(shadowOf(camera).isPreviewing());
            view(R.id.button_on_off).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

            shadowOf(activity).clickMenuItem(R.id.about);
            // After About and a full stop and restart, the camera field must hold an unreleased
            // camera that lights the torch again.
            controller.pause().stop().restart().start().resume();
            camera = ReflectionHelpers.getField(activity, "camera");
            assertFalse(shadowOf(camera).isReleased());
            view(R.id.button_on_off).performClick();
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
