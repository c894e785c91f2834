// Stand-in for the GCM client library's base service (com.google.android.gcm), which no registry
// serves: it turns registration and message intents into the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    /**
     * This stub ignores the sender ids and uses a fixed worker name, whereas the GCM library keeps
     * the ids for registering.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    static String getServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (intent.getStringExtra(EXTRA_ERROR) != null) {
                // Every error goes straight to onError here, while the library first retries an
                // unavailable service.
                onError(context, intent.getStringExtra(EXTRA_ERROR));
            } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            }
        }
    }
}
