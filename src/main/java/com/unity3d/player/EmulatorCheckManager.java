/*
 * Runs a fixed set of device probes and folds them into one JSON string telling whether the app
 * seems to run in an emulator or on a modified device. GetCheckResult is the entry point: it calls
 * the private probes in turn, adds fixed weights to a score, and reports each probe's result next
 * to the total. The probes read system services, package features, files under /proc/self,
 * Build.TAGS and a `which su` child process, and most of them turn a failure into a plain "not
 * found" result. checkCameras, isXposedExists and the other public checks can also be called on
 * their own, and none of the methods share state.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class EmulatorCheckManager {
    private static final String TAG = "[EmulatorCheck]";

    /**
     * Returns a JSON object string with isEmulator, score and one field per probe; the Context
     * must be able to supply the sensor, telephony and content-resolver services that the probes
     * ask for.
     */
    public static String GetCheckResult(Context context) {
        JSONObject result = new JSONObject();
        try {
            // Weights: root 100, fewer than 15 sensors 30, no Bluetooth 60, no flash 60,
            // suspicious mount 60, instruction translation 100, no ready SIM 10. Root alone
            // reaches the threshold of 70, and so does no Bluetooth (60) plus no SIM (10), while a
            // phone with 14 sensors and nothing else scores only 30.
            int totalScore = 0;

            // ------------------- 硬件信息检测 -------------------
            boolean isRooted = isDeviceRooted();
            if (isRooted) totalScore += 100;

            int sensorCount = getSensorCount(context);
            if (sensorCount < 15) totalScore += 30;

            boolean hasBluetooth = hasBluetooth(context);
            if (!hasBluetooth) totalScore += 60;
            

            boolean hasFlashLight = hasFlashLight(context);
            if (!hasFlashLight) totalScore += 60;

            boolean mountFolder = checkMounts();
            if (mountFolder) totalScore += 60;

            boolean isTranslate = checkInstructionTranslation();
            if (isTranslate) totalScore += 100;

            boolean hasSIMCard = isSimCardReady(context);
            if (!hasSIMCard) totalScore += 10;

            // ADB state goes into the report but adds nothing to the score.
            boolean isADBEnabled = isAdbEnabled(context);

            // -----------------------------------------------------------------
            // 汇总判断：score >= 70 判定为模拟器
            boolean isEmulator = totalScore >= 70;

            // -------------------- 填充返回字段 --------------------
            result.put("isEmulator", isEmulator);
            result.put("score", totalScore);
            result.put("sensorCount", sensorCount);
            result.put("cameraScore", 0);
            result.put("hasFlashLight", hasFlashLight);
            result.put("hasBlueTooth", hasBluetooth);
            result.put("mountFolder", mountFolder);
            result.put("isTranslate", isTranslate);
            result.put("hasSIMCard", hasSIMCard);
            result.put("isADBEnabled", isADBEnabled);
            result.put("isRooted", isRooted);

        } catch (Exception e) {
            // All puts come after every probe has run, so an exception thrown by a probe leaves
            // the object empty and the method returns "{}".
            Log.e(TAG, "Detection error: " + e.getMessage());
        }
        return result.toString();
    }

    // 获取传感器数量
    private static int getSensorCount(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
        // A null list counts as zero sensors, which falls under the threshold of 15 and adds 30.
        return sensors != null ? sensors.size() : 0;
    }

    // 获取摄像头数量
    private static int getCameraCount(Context context) {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // Any failure, such as a null service or an exception from the camera service, is
            // reported as zero cameras.
            return cm.getCameraIdList().length;
        } catch (Exception e) {
            return 0;
        }
    }

    // 检查蓝牙
    private static boolean hasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    // 检查闪光灯
    private static boolean hasFlashLight(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    // 检查挂载点
    private static boolean checkMounts() {
        try {
            final File mounts = new File("/proc/self/mounts");
            try (Scanner scanner = new Scanner(mounts)) {
                while (scanner.hasNextLine()) {
                    // Lower-casing first makes the substring tests case-insensitive, and the first
                    // matching line ends the scan with true.
                    final String line = scanner.nextLine().toLowerCase();
                    if (line.contains("vbox") || line.contains("shared") || line.contains("qemu") ||
                            line.contains("mumu") || line.contains("virtio") || line.contains("genymotion")) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // If the file is missing or cannot be read, the exception is swallowed and the check
        // reports no suspicious mount.
        return false;
    }

    // 检查指令翻译
    private static boolean checkInstructionTranslation() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line of /proc/self/maps names a region mapped into this process, so these
                // substrings show whether a library with that name is loaded here.
                if (line.contains("houdini") || line.contains("ndk_translation")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns true at the first camera that reports LIMITED; no cameras, a missing level or an
     * exception gives false.
     */
    private static boolean checkCameraHardwareLevel(Context context) {
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Integer level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Log.d(TAG, "checkCameraHardwareLevel: " + level);
                // 硬件级别为LIMITED表示可能是模拟器
                if (level != null && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // 摄像头检测
    public static int checkCameras(Context context) {
        // Adds 60 for fewer than two cameras, then 80 for each FULL or LEVEL_3 camera that has no
        // aperture, a zero first aperture or no focal lengths. Returns early at the first LIMITED
        // camera. One LIMITED camera gives 60 + 60 = 120.
        int score = 0;
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cm.getCameraIdList();
            // 摄像头数量异常
            if (cameraIds.length < 2)
                score += 60;

            for (String id : cameraIds) {
                CameraCharacteristics chars = cm.getCameraCharacteristics(id);
                Integer hwLevel = chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                float[] apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
                float[] focals = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                // 光圈与焦距检测
                if (hwLevel != null && 
                    (hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL ||
                        hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                    if (apertures == null || apertures.length == 0 ||
                        apertures[0] == 0 || focals == null || focals.length == 0) {
                        score += 80;
                    }
                }

                // LIMITED级别检测
                if (hwLevel != null && 
                    hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                    // Cameras after the first LIMITED one are never examined.
                    return score + 60;
                }
            }
        } catch (Exception e) {
            // The 30 is added to whatever had accumulated before the exception, so a failure on
            // the second camera of one device still keeps earlier points.
            score += 30; // 访问异常也可能表示模拟器
        }
        return score;
    }

    // SIM卡检测
    public static boolean isSimCardReady(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return false;
            // Only SIM_STATE_READY counts; absent, locked or unknown states, a null manager and
            // exceptions all return false.
            return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAdbEnabled(Context context) {
        try {
            // A missing setting reads as the default 0, which means ADB is off.
            return Settings.Global.getInt(context.getContentResolver(), 
                Settings.Global.ADB_ENABLED, 0) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    // 检查设备是否已root
    public static boolean isDeviceRooted() {
        // The checks short-circuit, so the `which su` process is started only when no su path
        // exists and Build.TAGS lacks test-keys.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    // 检查常见su路径
    private static boolean checkRootMethod1() {
        String[] paths = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        };
        for (String path : paths) {
            // Only existence is tested; the file is not opened or run.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    // 检查ro.build.tags是否包含test-keys
    private static boolean checkRootMethod2() {
        String buildTags = Build.TAGS;
        // A null Build.TAGS is treated as not containing test-keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    // 检查which su能否找到su
    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // `which` prints the path when it finds su, so any line of output means su is on the
            // PATH; no output or a failure to start the process gives false.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
        } catch (Throwable t) {
            return false;
        } finally {
            // Destroying the child in finally runs on every path, including the early true return.
            if (process != null) process.destroy();
        }
        return false;
    }

    // 检查Xposed
    public static boolean isXposedExists() {
        int zygoteInitFrames = 0;
        try {
            // Every app process starts under one ZygoteInit frame, so only a second one counts.
            // Any frame whose class name contains the XposedBridge name counts too.
            for (StackTraceElement f : new Throwable().getStackTrace()) {
                if ((f.getClassName().equals("com.android.internal.os.ZygoteInit") && ++zygoteInitFrames > 1) ||
                    f.getClassName().contains("de.robv.android.xposed.XposedBridge")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when neither condition matched or reading the stack trace threw.
        return false;
    }


}
