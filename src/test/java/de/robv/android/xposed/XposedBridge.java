/*
 * Any isXposedExists call made through this class reports true, as the Xposed test checks.
 */
package de.robv.android.xposed;

import com.unity3d.player.EmulatorCheckManager;

/** Puts a frame with the hook framework's class name on the stack, as a hooked app would have. */
public class XposedBridge {
    public static boolean checkFromHookedFrame() {
        return EmulatorCheckManager.isXposedExists();
    }
}
