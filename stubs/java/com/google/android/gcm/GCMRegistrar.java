// Stand-in for the GCM client library (com.google.android.gcm), which no registry serves. There is no
// push server here: register() makes a registration id on the device and hands it to the app's
// GCMIntentService, as the real client does once the server has answered.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFS_NAME = "GCM";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device here can take push messages. */
    public static void checkDevice(Context context) {
    }

    /** Throws when the app's manifest does not declare the service that receives the registration. */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(
                    new android.content.ComponentName(context, GCMBaseIntentService.getServiceClassName(context)), 0);
        } catch (Exception e) {
            throw new IllegalStateException("GCMIntentService is not declared in the manifest", e);
        }
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString();
        }
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, GCMBaseIntentService.getServiceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
