/*
 * Runs a flashlight screen that switches the camera torch from a button, from shakes, or from
 * ambient light. Torch control takes a path by API level: CameraManager torch mode from API 23, an
 * intent to FlashlightIntentService on API 21–22, and the legacy Camera torch parameter below 21,
 * with isTorchOn recording the result for all callers. Light and shake modes exclude each other
 * and, like the sound setting, are persisted as the presence of a key in their own preference
 * files, which LoadPref restores. Sensors listen only between onResume and onPause, and leaving
 * the screen kills the process unless About is open.
 */
package com.mivavia.smartflash;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    /**
     * Names of the three preference files; each holds at most one key, and only whether that key
     * exists is ever read.
     */
    public static final String LIGHTPREFERENCES = "Preflight" ;
    public static final String SHAKEPREFERENCES = "Prefshake" ;
    public static final String SOUNDPREFERENCES = "Prefsoundoption" ;
    /**
     * Keys are written with the value "enabled", but the value is never read back. A stored
     * PreSound key means sound is off.
     */
    public static final String PreLight  = "lightkey";
    public static final String PreSound  = "soundkey";
    public static final String PreShake  = "skakekey";


    private boolean isLighOn = true;
    /**
     * Light and shake modes: every path that turns one on sets the other off, so at most one is
     * true.
     */
    private boolean ShakeOptionEnabled = FALSE;
    private boolean LightOptionEnabled = FALSE;
    /**
     * True plays the click sound; it mirrors the absence of PreSound in SOUNDPREFERENCES.
     */
    public boolean soundoption = TRUE;
    private CameraManager mCameraManager;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private ShakeDetector mShakeDetector;

    private LightDetector mLightDetector;
    private Sensor mLight;

    private ImageButton mTorchOnOffButton;
    private Button mLightOptionButton;
    private Button mShakeOptionButton;

    private String mCameraId;
    private MediaPlayer mp;
    /**
     * Current torch state, only ever assigned Boolean.TRUE or Boolean.FALSE, which is why the ==
     * comparisons with those constants elsewhere act as value checks. It is set only after a torch
     * call returns without throwing.
     */
    private Boolean isTorchOn;

    /**
     * Legacy camera and its parameters, opened only below API 21 by lowapi; both torch methods
     * reuse p rather than reading the parameters again.
     */
    private Camera camera;
    private Camera.Parameters p;

    /**
     * Static, so the count of turnOffFlashLight calls survives activity re-creation within the
     * same process; ADfreq is the number of calls between interstitial attempts.
     */
    private static Integer ADcounter =0;
    private static final Integer ADfreq =6;

    //ads
    private AdView mAdView;
    public InterstitialAd mInterstitialAdmain;

    /**
     * 1 while this screen is in front and 2 after About is launched; onStop kills the process only
     * when it is 1, and onResume resets it to 1.
     */
    public Integer activitynumber;

    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTorchOnOffButton = findViewById(R.id.button_on_off);
        mLightOptionButton = findViewById(R.id.LightOp);
        mShakeOptionButton = findViewById(R.id.ShakeOp);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activitynumber = 1;
        //Ad Banner
        mAdView = findViewById(R.id.AdView);
        // The banner is requested once per onCreate, with a request agent string attached.
        AdRequest adRequestban = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequestban);


        //ad initial
        mInterstitialAdmain = new InterstitialAd(this);
        mInterstitialAdmain.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        // The first interstitial is requested right away so it may be loaded by the time
        // showInterstitialmain runs.
        mInterstitialAdmain.loadAd(adRequest);
        mInterstitialAdmain.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            // A shown interstitial is used up, so closing it requests the next one; this request
            // also marks the emulator as a test device.
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
                mInterstitialAdmain.loadAd(adRequest);
            }
        });
        // The torch starts as off here; the hardware state is not queried.
        isTorchOn = FALSE;

        // Must run after the three buttons are looked up above, because it restyles them.
        LoadPref();


        // Sensors are looked up here but registered only in onResume.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                // Each shake toggles the torch, but only while shake mode is on; the detector
                // keeps reporting either way.
                if (ShakeOptionEnabled) {
                    if (isTorchOn)
                    {
                        turnOffFlashLight();
                        Toast.makeText(getApplicationContext(),"shake",Toast.LENGTH_SHORT).show();
                        }
                    else
                        {
                        turnOnFlashLight();
                        Toast.makeText(getApplicationContext(),"shake",Toast.LENGTH_SHORT).show();
                        }
                }
            }
        });

        mLightDetector = new LightDetector();
        mLightDetector.setOnLightListener(new LightDetector.OnLightListener() {
            @Override
            public void onLightoff() {
                // Darkness switches the torch on only in light mode and only if it is off, so
                // repeated dark readings do not retrigger it. Example: 0.5 lux gives onLightoff,
                // and with the torch off it is switched on.
                if (LightOptionEnabled)
                 if (isTorchOn== FALSE) {
                        turnOnFlashLight();
                     Toast.makeText(getApplicationContext(),"Light off",Toast.LENGTH_SHORT).show();
                 }
            }

            @Override
            public void onLighton() {
                // Light above the threshold switches an on torch off, again only in light mode.
                if (LightOptionEnabled)
                    if (isTorchOn== TRUE) {
                    turnOffFlashLight();
                        Toast.makeText(getApplicationContext(),"Light on",Toast.LENGTH_SHORT).show();
                }
            }
        });




        // Without a flash, the dialog ends the app, and none of the button listeners or camera
        // handles below are set up.
        Boolean isFlashAvailable = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (!isFlashAvailable) {

            AlertDialog alert = new AlertDialog.Builder(
                    MainActivity.this).create();

            alert.setTitle("Error !!");
            alert.setMessage("Your device doesn't support flash light!");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                            System.exit(0);
                            return;
                        }
                    });
            alert.show();

        } else {

            // API 23 and up gets a CameraManager and camera id. API 21–22 gets neither, because
            // those levels go through FlashlightIntentService. Below 21 the legacy camera is
            // opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hiapi();
                }
            } else {
            lowapi();
            }


            mTorchOnOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // Any exception is printed and the tap has no further effect.
                    try {
                        if (isTorchOn) {
                            turnOffFlashLight();
                        } else {
                            turnOnFlashLight();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mLightOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        SharedPreferences lightsharedpreferences = getSharedPreferences(LIGHTPREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences shakesharedpreferences = getSharedPreferences(SHAKEPREFERENCES, Context.MODE_PRIVATE);
                        // Turning light mode off only clears its own file. Turning it on also
                        // forces shake mode off, clears the shake file, and switches the torch on
                        // at once.
                        if (LightOptionEnabled) {
                            LightOptionEnabled = FALSE;
                            mLightOptionButton.setText("SENSOR Off");
                            mLightOptionButton.setBackgroundResource(R.drawable.button_bg_red);
                            SharedPreferences.Editor editor = lightsharedpreferences.edit();
                            editor.clear();
                            editor.commit();
                        }
                        else
                            {
                            LightOptionEnabled = TRUE;
                            ShakeOptionEnabled = FALSE;
                            turnOnFlashLight();
                            mLightOptionButton.setText("SENSOR ON");
                            mShakeOptionButton.setText("SHAKE OFF");
                            mLightOptionButton.setBackgroundResource(R.drawable.button_bg_green);
                            mShakeOptionButton.setBackgroundResource(R.drawable.button_bg_red);
                            // light preferences
                            SharedPreferences.Editor editor = lightsharedpreferences.edit();
                            // The clear is committed separately before the put, so the file ends
                            // up holding only PreLight.
                            editor.clear();
                            editor.commit();
                            editor.putString(PreLight, "enabled");
                            editor.commit();
                            //shake preferences
                            SharedPreferences.Editor editor2 = shakesharedpreferences.edit();
                            editor2.clear();
                            editor2.commit();
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mShakeOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        SharedPreferences lightsharedpreferences = getSharedPreferences(LIGHTPREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences shakesharedpreferences = getSharedPreferences(SHAKEPREFERENCES, Context.MODE_PRIVATE);
                        // Mirrors the light button: enabling shake mode forces light mode off and
                        // clears the light file, but unlike light mode it leaves the torch as it
                        // is.
                        if (ShakeOptionEnabled) {
                            ShakeOptionEnabled = FALSE;
                            mShakeOptionButton.setText("SHAKE OFF");
                            mShakeOptionButton.setBackgroundResource(R.drawable.button_bg_red);
                            SharedPreferences.Editor editor = shakesharedpreferences.edit();
                            editor.clear();
                            editor.commit();
                        }
                        else
                        {
                            ShakeOptionEnabled = TRUE;
                            LightOptionEnabled = FALSE;
                            mShakeOptionButton.setText("SHAKE ON");
                            mLightOptionButton.setText("SENSOR Off");
                            mLightOptionButton.setBackgroundResource(R.drawable.button_bg_red);
                            mShakeOptionButton.setBackgroundResource(R.drawable.button_bg_green);
                            // shake preferences
                            SharedPreferences.Editor editor2 = shakesharedpreferences.edit();
                            editor2.clear();
                            editor2.commit();
                            editor2.putString(PreShake, "enabled");
                            editor2.commit();
                            //light preferences
                            SharedPreferences.Editor editor = lightsharedpreferences.edit();
                            editor.clear();
                            editor.commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Restores both modes and the sound setting from key presence alone; with no keys both modes
     * stay off and the buttons keep their current look.
     */
    public void LoadPref()
    {
        SharedPreferences lightsharedpreferences = getSharedPreferences(LIGHTPREFERENCES, Context.MODE_PRIVATE);
        if(lightsharedpreferences.contains(PreLight))
        {
            LightOptionEnabled = TRUE;
            ShakeOptionEnabled = FALSE;
            mLightOptionButton.setText("SENSOR ON");
            mShakeOptionButton.setText("SHAKE OFF");
            mLightOptionButton.setBackgroundResource(R.drawable.button_bg_green);
            mShakeOptionButton.setBackgroundResource(R.drawable.button_bg_red);

        }
        SharedPreferences shakesharedpreferences = getSharedPreferences(SHAKEPREFERENCES, Context.MODE_PRIVATE);
        // Checked after light, so if both files hold a key, shake mode wins and light mode ends up
        // off.
        if(shakesharedpreferences.contains(PreShake))
        {
            ShakeOptionEnabled = TRUE;
            LightOptionEnabled = FALSE;
            mShakeOptionButton.setText("SHAKE ON");
            mLightOptionButton.setText("SENSOR Off");
            mLightOptionButton.setBackgroundResource(R.drawable.button_bg_red);
            mShakeOptionButton.setBackgroundResource(R.drawable.button_bg_green);
        }
        SharedPreferences soundsharedpreferences = getSharedPreferences(SOUNDPREFERENCES, Context.MODE_PRIVATE);
        // Inverted flag: a stored key means sound off, and no key means sound on.
        if(soundsharedpreferences.contains(PreSound))
        {
            soundoption =FALSE;
        }
        else{
            soundoption=TRUE;
        }
    }
    private void lowapi()
    {
        // Camera.open takes the first back-facing camera; p is cached for both torch methods.
        camera = Camera.open();
        p = camera.getParameters();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void hiapi()
    {
        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Takes the first id in the list; if the list call throws, mCameraId stays null.
            mCameraId = mCameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void turnOnFlashLight() {

        // Each API path updates isTorchOn and the button image only after its torch call returns.
        // Below API 21, nothing changes if the legacy camera was never opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mCameraManager.setTorchMode(mCameraId, TRUE);
                    playOnOffSound();
                    mTorchOnOffButton.setImageResource(R.drawable.on);
                    isTorchOn = TRUE;
                } else {
                    // API 21–22 send the TURN_ON action to FlashlightIntentService and update
                    // state without waiting for the service to act.
                    Intent intent = new Intent(getApplicationContext(), FlashlightIntentService.class);
                    intent.setAction("com.mivavia.smartflash.TURN_ON");
                    startService(intent);
                    playOnOffSound();
                    mTorchOnOffButton.setImageResource(R.drawable.on);
                    isTorchOn = TRUE;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (camera != null) {
            p.setFlashMode(Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
            camera.startPreview();
            playOnOffSound();
            mTorchOnOffButton.setImageResource(R.drawable.on);
            isTorchOn = TRUE;
        }
        isLighOn = TRUE;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void turnOffFlashLight() {
        // Every call counts, including those from onPause, onStop and onResume, not just taps.
        // Example: calls one to five raise the counter to 5; the sixth makes it 6, resets it to 0
        // and tries to show an interstitial.
        ADcounter++;
        // == compares Integer objects here; it matches because boxed values from -128 to 127 are
        // shared cached instances.
        if (ADcounter == ADfreq)
        {
            ADcounter = 0;
            showInterstitialmain();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mCameraManager.setTorchMode(mCameraId, FALSE);
                    playOnOffSound();
                    mTorchOnOffButton.setImageResource(R.drawable.off);
                    isTorchOn = FALSE;
                } else {
                    Intent intent = new Intent(getApplicationContext(), FlashlightIntentService.class);
                    intent.setAction("com.mivavia.smartflash.TURN_OFF");
                    startService(intent);
                    playOnOffSound();
                    mTorchOnOffButton.setImageResource(R.drawable.off);
                    isTorchOn = FALSE;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (camera != null) {
            p.setFlashMode(Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.startPreview();
            playOnOffSound();
            mTorchOnOffButton.setImageResource(R.drawable.off);
            isTorchOn = FALSE;
        }
        isLighOn = FALSE;
    }

    private void playOnOffSound() {
        // Each call builds a new MediaPlayer that releases itself on completion; mp holds only the
        // most recent one.
        if(soundoption) {
            mp = MediaPlayer.create(MainActivity.this, R.raw.flash_sound);
            mp.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        }
    }

    //full screen ad
    private void showInterstitialmain() {
        // If no interstitial has finished loading, this turn is skipped even though the counter
        // was already reset.
        if (mInterstitialAdmain.isLoaded()) {
            mInterstitialAdmain.show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // Toggles sound and stores the inverted flag: turning sound off writes PreSound, and
            // turning it on clears the file.
            case R.id.sound:
            {

                SharedPreferences soundsharedpreferences = getSharedPreferences(SOUNDPREFERENCES, Context.MODE_PRIVATE);
                if(soundoption)
                {
                    soundoption=FALSE;
                    SharedPreferences.Editor editor = soundsharedpreferences.edit();
                    editor.clear();
                    editor.commit();
                    editor.putString(PreSound, "enabled");
                    editor.commit();
                }
                else {
                    soundoption=TRUE;
                    SharedPreferences.Editor editor = soundsharedpreferences.edit();
                    editor.clear();
                    editor.commit();

                }
                handled = true;
            }
                break;

            case R.id.about: {
                // Set to 2 before starting About so that this activity's onStop does not kill the
                // process.
                activitynumber = 2;
                Intent in = new Intent(this, AboutActivity.class);
                startActivity(in);
                handled=true;}
                break;

            case R.id.exit:
                 {
                                     // Ends the app by killing its own process rather than
                                     // finishing the activity.
                                     int pid = android.os.Process.myPid();
                                     android.os.Process.killProcess(pid);
                                     handled =true;
                        }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

            // The title offers the opposite of the current state: with sound on, the item reads
            // "Sound off".
            if(soundoption){
                menu.findItem(R.id.sound).setTitle("Sound off");
            }
            else{
                menu.findItem(R.id.sound).setTitle("Sound on");
            }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onStop() {
       // The torch is switched off and the legacy camera released before leaving; onRestart reopens it.
       if (isTorchOn == TRUE)
        {
            turnOffFlashLight();
    }
        if (camera != null) {
        camera.release();
}
        mSensorManager.unregisterListener(mShakeDetector);
        mSensorManager.unregisterListener(mLightDetector);
        // Runs before super.onStop; while activitynumber is 1, leaving the foreground for anything
        // other than About ends the process.
        if(activitynumber ==1) {
                                 int pid = android.os.Process.myPid();
                                 android.os.Process.killProcess(pid);
                                }
        super.onStop();
        
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop released the legacy camera, so coming back from About opens it again.
        if (camera != null) {
            lowapi();
        }
    }

    @Override
    protected void onPause() {
        // Pausing switches an on torch off, and that call also counts toward the interstitial
        // counter.
        if (isTorchOn == TRUE)
        {
            turnOffFlashLight();
        }
        // Listeners stop while paused, so shake and light events cannot toggle the torch in the
        // background.
        mSensorManager.unregisterListener(mShakeDetector);
        mSensorManager.unregisterListener(mLightDetector);
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Back on this screen, so a later onStop kills the process again.
        activitynumber=1;
        // SENSOR_DELAY_UI sets how often readings arrive, and both detectors act on every reading
        // they receive.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(mLightDetector, mLight, SensorManager.SENSOR_DELAY_UI);
        turnOffFlashLight();
        if (isTorchOn == TRUE)
        {
            turnOnFlashLight();
        }
        // The banner is paused and resumed along with the activity, and destroyed in onDestroy.
        if (mAdView != null) {
            mAdView.resume();
        }

    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
        mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back kills the process outright instead of finishing the activity.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

}
