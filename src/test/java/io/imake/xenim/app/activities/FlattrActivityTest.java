/*
 * Tests FlattrActivity and the Flattr singleton without running any of Flattr's network tasks.
 * Flattr is an enum singleton whose state is backed by preferences, so tearDown clears the token
 * and both auto options after each test.
 */
package io.imake.xenim.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import io.imake.xenim.App;
import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.app.models.Flattr;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.shredzone.flattr4j.oauth.AccessToken;

public class FlattrActivityTest extends TestHost {

    /** Flattr's background tasks, kept instead of run: Flattr's servers are not reached from here. */
    private final List<Runnable> tasks = new ArrayList<Runnable>();

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask submission lands in tasks, so its size counts the token exchanges and
        // clicks that were started.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void tearDown() {
        Flattr.INSTANCE.disconnect();
        Flattr.INSTANCE.enableAutoFlattrStreams(false);
        Flattr.INSTANCE.enableAutoFlattrApp(false);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same file the Flattr singleton writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Flattr.PREFS_NAME, 0);
    }

    @Test
    public void connectStartsTheAuthenticationAndTheCallbackStartsTheTokenExchange() throws Exception {
        TestHost.playerService(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Flattr item of BaseActivity's menu must start FlattrActivity.
        shadowOf(main).clickMenuItem(R.id.btn_flattr);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FlattrActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<FlattrActivity> controller = Robolectric.buildActivity(FlattrActivity.class, open).setup();
        FlattrActivity activity = controller.get();
        // Nothing is connected yet, so the disconnect button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_disconnect).getVisibility());
        activity.findViewById(R.id.btn_connect).performClick();
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, auth.getAction());
        // The authorization URL's redirect_uri, with a code appended, must be the flattr4j
        // callback whose host is Config.PACKAGE.
        Uri callback = Uri.parse(auth.getData().getQueryParameter("redirect_uri") + "?code=c0de");
        assertEquals("flattr4j://io.imake.xenim/authenticate?code=c0de", callback.toString());

        // The manifest sends the callback to FlattrActivity, which starts the token exchange.
        Intent back = new Intent(Intent.ACTION_VIEW, callback);
        assertEquals(FlattrActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(back, 0).activityInfo.name);
        // Delivering the callback to the running activity queues exactly one task, the token
        // exchange. The screen shows disconnect and a toast even though the queued task never
        // runs.
        controller.newIntent(back);
        assertEquals(1, tasks.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_disconnect).getVisibility());
        assertEquals("Verbindung wurde hergestellt.", ShadowToast.getTextOfLatestToast());

        // A fresh activity launched by the callback intent also queues an exchange, making two.
        ActivityController<FlattrActivity> started = Robolectric.buildActivity(FlattrActivity.class, back).setup();
        assertEquals(2, tasks.size());

        // A later resume, after a disconnect, does not submit the callback again.
        started.get().findViewById(R.id.btn_disconnect).performClick();
        // Pause and resume after a disconnect must not reuse the launch intent's code: the count
        // stays at two and connect shows again.
        started.pause().resume();
        assertEquals(2, tasks.size());
        assertEquals(View.VISIBLE, started.get().findViewById(R.id.btn_connect).getVisibility());
    }

    @Test
    public void aSavedTokenCanBeDisconnectedAndTheOptionsPersist() {
        // Saving a token stores it under the token key, which makes the activity show disconnect.
        Flattr.INSTANCE.saveToken(new AccessToken("t0ken"));
        assertEquals("t0ken", prefs().getString("token", null));
        FlattrActivity activity = Robolectric.buildActivity(FlattrActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_disconnect).getVisibility());

        activity.findViewById(R.id.btn_disconnect).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_connect).getVisibility());
        assertFalse(Flattr.INSTANCE.isConnected());
        // Disconnecting clears both the in-memory connection and the stored key.
        assertFalse(prefs().contains("token"));

        activity.findViewById(R.id.cb_auto_flattr_streams).performClick();
        activity.findViewById(R.id.cb_auto_flattr_app).performClick();
        assertTrue(prefs().getBoolean("auto_flattr_streams", false));
        assertTrue(prefs().getBoolean("auto_flattr_app", false));
        activity.findViewById(R.id.cb_auto_flattr_app).performClick();
        // The default of true means this passes only when false is actually stored, not when the
        // key is missing.
        assertFalse(prefs().getBoolean("auto_flattr_app", true));
    }

    @Test
    public void theAutoFlattrAppOptionFlattrsTheAppAtStart() {
        // Calling onCreate again reruns the app start. With a token but the option off, nothing is
        // queued.
        Flattr.INSTANCE.saveToken(new AccessToken("t0ken"));
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(0, tasks.size());

        Flattr.INSTANCE.enableAutoFlattrApp(true);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // With the option on, start queues one task: the click on the app's own Flattr thing.
        assertEquals(1, tasks.size());
    }
}
