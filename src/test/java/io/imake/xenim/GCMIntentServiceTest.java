/*
 * Drives GCMIntentService under Robolectric against the local ApiServer. Registration and
 * unregistration are checked through the server's registration map, and a push message through the
 * shadow notification manager. The service's work finishes after delivery returns, so each check
 * polls with TestHost.waitFor.
 */
package io.imake.xenim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import io.imake.xenim.app.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GCMIntentServiceTest extends TestHost {

    @Before
    public void setUp() throws Exception {
        // Resets the app's broadcaster and player service for a fresh start. The fixed ANDROID_ID
        // is what onRegistered sends as the device id.
        TestHost.playerService(0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
    }

    /** Hands an intent to the app's GCMIntentService, as the system does with a started service. */
    private static void deliver(Intent intent) {
        // startCommand with flags 0 and start id 1 hands the intent over as a first start would.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationReachesTheServerAndUnregistrationRemovesIt() throws Exception {
        // Starting MainActivity is expected to request a GCM registration. The started-service
        // intent carries the registration id that the test then delivers.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        final String regId = registration.getStringExtra("registration_id");

        deliver(registration);
        TestHost.waitFor(() -> "device-2".equals(TestHost.server().registrations.get(regId)));

        // A registration intent with an unregistered extra makes the GCM base class report an
        // unregistration.
        Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        unregistered.putExtra("unregistered", "io.imake.xenim");
        deliver(unregistered);
        TestHost.waitFor(() -> !TestHost.server().registrations.containsKey(regId));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensTheApp() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Technikfunk ist jetzt live");
        deliver(push);
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor(() -> shadowOf(manager).size() == 1);

        // The content intent must open MainActivity, as onMessage builds it.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Technikfunk ist jetzt live", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
