/*
 * Robolectric tests for the main screen, covering its tabs, action bar title, options menu, push
 * registration, back handling and exit path. Each test first prepares the player service through
 * TestHost with a stream duration of zero, then builds MainActivity through its full lifecycle.
 * Services started during setup are read from the shadow application's queue, and reading that
 * queue empties it.
 */
package io.imake.xenim.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.Window;

import io.imake.xenim.App;
import io.imake.xenim.GCMIntentService;
import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.app.services.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends TestHost {

    @Before
    public void setUp() throws Exception {
        // Each test prepares the player service before building the activity, with zero passed as
        // the stream duration.
        TestHost.playerService(0);
    }

    /**
     * Drains the shadow application's queue of started service intents and returns their class
     * names in start order. A second call sees only the services started since the first, so
     * calling it also clears the queue.
     */
    private static List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void startShowsTabsUnderTheActionBarAndRegistersForPush() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals("Streams", tabs.getPageTitle(0));
        assertEquals("Player", tabs.getPageTitle(1));
        assertEquals("Info", tabs.getPageTitle(2));
        assertEquals(activity.getString(R.string.ab_title), activity.getSupportActionBar().getTitle());
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.btn_refresh));
        assertNotNull(menu.findItem(R.id.btn_flattr));
        assertNotNull(menu.findItem(R.id.btn_exit));
        // The push registration service has to be among the services started during setup.
        assertTrue(startedServices().contains(GCMIntentService.class.getName()));

        // Back does not finish the screen. The shadow records instead that the task was moved to
        // the back.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void exitStopsThePlayerServiceAndCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Empties the started-service queue so that later checks see only what the exit click
        // causes.
        startedServices();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.btn_exit));

        // The first service stopped after the exit click has to be the player service.
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A closed screen no longer takes the pager requests.
        controller.destroy();
        assertFalse(App.mBroadcaster.sendBroadcast(new Intent("set-main-viewpager")));
    }
}
