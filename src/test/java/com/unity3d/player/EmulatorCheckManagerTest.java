/*
 * Pins down how EmulatorCheckManager scores a device, with Robolectric shadows supplying sensors,
 * features, cameras, SIM state and settings; within one test, repeated calls to device keep adding
 * sensors. assertScore rebuilds the expected score from the weights a test names and checks that
 * 70 or more marks an emulator. The weights exercised are 30 for 0 or 14 sensors but none for 15,
 * 60 each for no Bluetooth or no flash, 10 for an absent SIM and 100 for test-keys, while ADB is
 * reported but unscored.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.os.ZygoteInit;

import de.robv.android.xposed.XposedBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class EmulatorCheckManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkResultScoresRobolectricsDevice() throws Exception {
        // No sensors 30, no Bluetooth 60, no flash 60; the SIM is ready.
        JSONObject result = assertScore(150);
        // Eleven fields: adding a field to the result, or dropping one, fails this test.
        assertEquals(11, result.length());
        assertEquals(0, result.getInt("sensorCount"));
        assertEquals(0, result.getInt("cameraScore"));
        assertFalse(result.getBoolean("hasFlashLight") || result.getBoolean("hasBlueTooth"));
        assertTrue(result.getBoolean("hasSIMCard"));
        assertFalse(result.getBoolean("isADBEnabled") || result.getBoolean("isRooted"));
    }

    @Test
    public void weightsAndThreshold() throws Exception {
        device(14, true);
        assertEquals(14, assertScore(30).getInt("sensorCount"));
        // One more sensor makes 15, which costs nothing, so this score is the missing flash 60
        // plus the absent SIM 10: exactly 70, the smallest score that still counts as an emulator.
        device(1, false);
        setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertScore(70);
        device(0, true);
        setSimState(TelephonyManager.SIM_STATE_READY);
        assertScore(0);
        // The tag list holds release-keys too, yet its test-keys entry is enough to add 100.
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(assertScore(100).getBoolean("isRooted"));
    }

    @Test
    public void onlyAReadySimCounts() {
        for (int state : new int[] {TelephonyManager.SIM_STATE_PIN_REQUIRED, TelephonyManager.SIM_STATE_UNKNOWN}) {
            setSimState(state);
            // Only SIM_STATE_READY counts; a PIN-locked or unknown SIM reads as not ready.
            assertFalse(EmulatorCheckManager.isSimCardReady(context));
        }
    }

    @Test
    public void adbIsReportedButNotScored() throws Exception {
        // 15 sensors, Bluetooth and flash give a zero base, so any score here could only come from
        // ADB.
        device(15, true);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(assertScore(0).getBoolean("isADBEnabled"));
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        assertFalse(EmulatorCheckManager.isAdbEnabled(context));
    }

    @Test
    public void camerasOfARealDeviceScoreZero() {
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, true);
        addCamera("1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, true);
        assertEquals(0, EmulatorCheckManager.checkCameras(context));
    }

    @Test
    public void cameraBranches() {
        // With no camera at all the score is already 60.
        assertEquals(60, EmulatorCheckManager.checkCameras(context));
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, false);
        // A FULL camera without aperture or focal-length data adds 80 to that, giving 140.
        assertEquals(60 + 80, EmulatorCheckManager.checkCameras(context));
        // A LIMITED camera ends the scan: the FULL camera after it is not scored.
        shadowOf(context.getSystemService(CameraManager.class)).removeCamera("0");
        // Camera 1 lacks lens data and would add 80 if it were scanned, so a result of 60 shows
        // the scan stopped at camera 0.
        addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, true);
        addCamera("1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, false);
        assertEquals(60, EmulatorCheckManager.checkCameras(context));
    }

    @Test
    @Config(shadows = ShadowZygoteInit.class)
    public void xposedIsFoundOnlyInAHookedStack() {
        // Called from the test's own frames, nothing on the stack belongs to the hook framework.
        assertFalse(EmulatorCheckManager.isXposedExists());
        ZygoteInit.main(new String[0]);
        // Still false there: a ZygoteInit frame alone does not count as a hook.
        assertFalse(ShadowZygoteInit.xposedFound);
        assertTrue(XposedBridge.checkFromHookedFrame());
    }

    /** Runs the check under the zygote's main frame, as every app process does. */
    @Implements(className = "com.android.internal.os.ZygoteInit", isInAndroidSdk = false)
    public static class ShadowZygoteInit {
        /**
         * Starts true so that the assertion fails if the shadowed main never ran.
         */
        static boolean xposedFound = true;

        @Implementation
        protected static void main(String[] argv) {
            xposedFound = EmulatorCheckManager.isXposedExists();
        }
    }

    /** Checks the score against the weights given plus what the build machine's /proc/self adds. */
    private JSONObject assertScore(int weights) throws Exception {
        JSONObject result = new JSONObject(EmulatorCheckManager.GetCheckResult(context));
        // Adds 60 when mountFolder is set and 100 when isTranslate is; for example, a test naming
        // 30 on a host that sets only mountFolder expects 90.
        int score = weights + (result.getBoolean("mountFolder") ? 60 : 0)
                + (result.getBoolean("isTranslate") ? 100 : 0);
        assertEquals(score, result.getInt("score"));
        assertEquals(score >= 70, result.getBoolean("isEmulator"));
        return result;
    }

    /** Adds sensors and Bluetooth, and sets the flash. */
    private void device(int sensors, boolean flash) {
        // Every sensor is a light sensor, so only the count varies between tests.
        for (int i = 0; i < sensors; i++) {
            shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    private void setSimState(int state) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(state);
    }

    private void addCamera(String id, int level, boolean lens) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        if (lens) {
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {1.8f});
            shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.2f});
        }
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }
}
