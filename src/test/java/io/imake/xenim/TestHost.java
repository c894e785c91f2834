package io.imake.xenim;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import apistub.ApiServer;

import io.imake.xenim.app.activities.MainActivity;
import io.imake.xenim.app.services.MediaPlayerService;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for tests and the launcher, which extend it: the API stand-in on port 8089,
 * MediaPlayerService's binder for bindService, ShadowMediaPlayer accepting the stream URLs, and a
 * main-looper wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    /** Starts the API stand-in with the sample data once for the whole run. */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(8089, Paths.get("stubs/server/data"));
            server.start();
        }
        return server;
    }

    /**
     * Registers a created MediaPlayerService for bindService and lets every data source play with
     * the given duration in ms (0: a live stream, no duration and no end).
     */
    public static MediaPlayerService playerService(final int duration) throws Exception {
        // Each test is a new start of the app, but support-v4 keeps one LocalBroadcastManager per
        // process, with the receivers of earlier tests' screens: the app gets a new one.
        Field broadcaster = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcaster.setAccessible(true);
        broadcaster.set(null, null);
        App.mBroadcaster = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
                if (duration <= 0) {
                    // A live stream: no duration and no end.
                    info.duration = -1;
                    info.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
                }
                return info;
            }
        });
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts MainActivity and waits for the stream list. Under the host the feed's first answers can
     * come before the pager has made the Streams tab (on a device the first frame comes first), so
     * the list is loaded with the refresh item as a user would.
     */
    public static MainActivity startMain() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.btn_refresh);
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        return activity;
    }

    /** Runs the main looper for the given real time, its clock going on with it. */
    public static void idleFor(long millis) throws Exception {
        final long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Runs the main looper (its clock going on with real time) until the condition holds, or fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
