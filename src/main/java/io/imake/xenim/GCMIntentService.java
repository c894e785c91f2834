/*
 * Turns GCM callbacks into server calls and notifications. Registration and unregistration each
 * fill a URL resource with the registration id and the device's ANDROID_ID, then fetch it with a
 * blocking HTTP client. A push message becomes a notification that opens MainActivity.
 * App.getAppContext must already be set, since AppHelper.url reads resources through it.
 */
package io.imake.xenim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import io.imake.xenim.app.activities.MainActivity;

import java.text.MessageFormat;

/**
 * Receives the GCM registration and push messages: tells the server about (un)registrations and
 * shows each push message as a notification that opens the app.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "xenim_GCMIntentService";

    public GCMIntentService() {
        super(Config.GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // MessageFormat fills placeholder {0} with the registration id and {1} with the device id.
        send(MessageFormat.format(AppHelper.url(R.string.url_gcm_register), registrationId, DeviceInfo.getUDID()));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        send(MessageFormat.format(AppHelper.url(R.string.url_gcm_unregister), registrationId, DeviceInfo.getUDID()));
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service context, outside any
        // task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, 0);
        // Auto-cancel removes the notification once it is tapped. It is posted under a fixed id,
        // so a newer message replaces an older one that is still showing.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.app_notification_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notification);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "GCM error: " + errorId);
    }

    private void send(String url) {
        // SyncHttpClient completes the request on the calling thread before returning. Only
        // failures are logged; the answer body is ignored.
        new SyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                Log.e(TAG, "GCM server call failed: " + e);
            }
        });
    }
}
