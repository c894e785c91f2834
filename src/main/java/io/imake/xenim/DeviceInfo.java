/*
 * Static lookups of device facts: the Android id read from secure settings through the app
 * context, and the model and OS release from Build.
 */
package io.imake.xenim;

import android.os.Build;
import android.provider.Settings;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The device's stable id (ANDROID_ID). */
    public static String getUDID() {
        return Settings.Secure.getString(App.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
