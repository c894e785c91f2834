/*
 * Tests for the player tab and the media player service behind it, run against a local test
 * server. Each test prepares the service through TestHost with a stream duration: zero for the
 * live entry and 600000 ms for a ten-minute recording. It then opens MainActivity, finds the
 * player fragment by its "player" key, and plays a feed entry by broadcasting "play_stream" with
 * the entry's index. Private service state, such as the wifi lock, sleep timer and minute counter,
 * is read by reflection. Results that arrive asynchronously are awaited with TestHost.waitFor, and
 * timed steps are driven by idling the main looper.
 */
package io.imake.xenim.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import io.imake.xenim.App;
import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.XMediaPlayer;
import io.imake.xenim.app.activities.BrowserActivity;
import io.imake.xenim.app.activities.MainActivity;
import io.imake.xenim.app.models.Flattr;
import io.imake.xenim.app.models.Stream;
import io.imake.xenim.app.services.MediaPlayerService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.shredzone.flattr4j.oauth.AccessToken;

public class PlayerFragmentTest extends TestHost {

    /**
     * Set by start, then shared by the helpers and checks of one test.
     */
    private MediaPlayerService service;
    private MainActivity activity;
    private PlayerFragment player;
    /**
     * Set by play: whether the buffering indicator was visible right after the play request,
     * before playback began.
     */
    private boolean bufferingAtStart;

    /** Starts the app with streams of the given duration. */
    private void start(int duration) throws Exception {
        service = TestHost.playerService(duration);
        activity = TestHost.startMain();
        // The fragment is looked up by its "player" key in the pager adapter, and the cast fails
        // if that key returns another type.
        player = (PlayerFragment) ((MainActivity.XViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager))
                .getAdapter()).getFragment("player");
    }

    /** Starts the app with streams of the given duration and plays the feed's stream at index. */
    private Stream play(int index, int duration) throws Exception {
        start(duration);
        return play(index);
    }

    /** Plays the feed's stream at index, as a tapped row does. */
    private Stream play(int index) throws Exception {
        // The extra is the index into the feed list, the same value a tapped row sends.
        Intent intent = new Intent("play_stream");
        intent.putExtra("stream", index);
        App.mBroadcaster.sendBroadcast(intent);
        // Runs the main looper's pending work so the fragment's receiver has handled the intent
        // before the indicator is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Read before waiting for playback, because the indicator later turns INVISIBLE once
        // buffering ends.
        bufferingAtStart = view(R.id.buffering_indicator).getVisibility() == View.VISIBLE;
        TestHost.waitFor(() -> service.isPlaying());
        // Returns the stream the service's player actually took, so tests can compare against its
        // data.
        return service.getMediaPlayer().getStream();
    }

    private View view(int id) {
        return player.getView().findViewById(id);
    }

    private void advance(int millis) {
        // Moves the paused main looper's clock forward and runs every posted and delayed task that
        // falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playShowsTheStreamAndThePlayButtonPausesAndPlaysAgain() throws Exception {
        start(0);
        // Before a stream is chosen the play button has nothing to play.
        view(R.id.btnPlay).performClick();
        assertFalse(service.isPlaying());
        Stream stream = play(0);
        // The first player's wifi lock is kept so the test can check later that playing again
        // releases it.
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field("wifiLock").get(service);

        // Playing switches the pager to position 1, the player tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(bufferingAtStart);
        assertEquals("TF042 Netzwerke zu Hause", ((TextView) view(R.id.title)).getText().toString());
        assertEquals(stream.getDescription(), ((TextView) view(R.id.description)).getText().toString());
        assertEquals(View.GONE, view(R.id.placeholder).getVisibility());
        // The data source shows that the service gave the player the stream's mp3 URL on the test
        // server.
        assertEquals(DataSource.toDataSource("http://localhost:8089/audio/technikfunk.mp3"),
                shadowOf(service.getMediaPlayer()).getDataSource());
        // The foreground notification's title carries the stream name.
        assertEquals(stream.getName(), shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        TestHost.waitFor(() -> view(R.id.buffering_indicator).getVisibility() == View.INVISIBLE);

        // The first click pauses playback and the second starts it again.
        view(R.id.btnPlay).performClick();
        assertFalse(service.isPlaying());
        view(R.id.btnPlay).performClick();
        TestHost.waitFor(() -> service.isPlaying());
        // The new player's wifi lock replaces the first one, which is let go.
        assertFalse(lock.isHeld());

        // A playback error reaches the service's handler, which resets the player.
        shadowOf(service.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.getMediaPlayer()).getState());
    }

    /**
     * Opens a private field of MediaPlayerService by name. If the field is renamed,
     * getDeclaredField throws NoSuchFieldException and the test fails.
     */
    private static Field field(String name) throws Exception {
        Field f = MediaPlayerService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void aNewPlayerViewTakesOverAndARemovedPlayerLetsGo() throws Exception {
        start(0);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching destroys the fragment's view but keeps the fragment in the manager.
        fragments.beginTransaction().detach(player).commit();
        fragments.executePendingTransactions();
        // Without a view the player takes no play requests and holds no binding.
        assertFalse(App.mBroadcaster.sendBroadcast(new Intent("play_stream")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        fragments.beginTransaction().attach(player).commit();
        fragments.executePendingTransactions();
        play(0);
        assertTrue(bufferingAtStart);
        // After reattaching and playing, exactly one connection is bound, so the view did not bind
        // twice.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        Field field = PlayerFragment.class.getDeclaredField("listenerUpdateTimer");
        field.setAccessible(true);
        // The poll timer is taken from the fragment by reflection before the fragment is removed.
        final Timer timer = (Timer) field.get(player);
        fragments.beginTransaction().remove(player).commit();
        fragments.executePendingTransactions();
        // The listener poll is cancelled with the player.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void aPausedStreamResumesAtItsPositionAndCompletionResetsIt() throws Exception {
        // Stream 3 with a duration of 600000 ms, so it can be paused and resumed.
        final Stream stream = play(3, 600000);
        // Starting from a saved position of zero means the stored value reflects only the five
        // seconds played.
        stream.savePlaybackPosition(0);
        // After five seconds of playback, pausing has to store at least 5000 ms.
        advance(5000);

        view(R.id.btnPlay).performClick();
        int saved = stream.getPlaybackPosition();
        assertTrue(saved >= 5000);
        view(R.id.btnPlay).performClick();
        // Playing again has to resume at or after the stored position rather than from zero.
        TestHost.waitFor(() -> service.isPlaying() && service.getMediaPlayer().getCurrentPosition() >= saved);

        // A call pauses the player and its end resumes the same player.
        XMediaPlayer paused = service.getMediaPlayer();
        TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state through the shadow telephony manager notifies the service's phone
        // listener.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The resume is checked only after one more second of looper time has passed.
        advance(1000);
        assertTrue(service.isPlaying());
        assertSame(paused, service.getMediaPlayer());

        // Running past the 600000 ms duration lets playback complete, and completion stores
        // position 0 so the next play starts from the top.
        advance(600000);
        TestHost.waitFor(() -> !service.isPlaying());
        assertEquals(0, stream.getPlaybackPosition());
    }

    @Test
    public void skipAndSeekClampAtTheEndsAndNeedAKnownDuration() throws Exception {
        final Stream stream = play(3, 600000);
        // The skip buttons and the slider are used only after both are enabled.
        TestHost.waitFor(() -> view(R.id.btnFF).isEnabled() && view(R.id.time_slider).isEnabled());
        SeekBar slider = (SeekBar) view(R.id.time_slider);

        // Fast-forward moves at least 60000 ms, and afterwards the slider and the player position
        // agree.
        view(R.id.btnFF).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int skipped = slider.getProgress();
        assertTrue(skipped >= 60000);
        assertEquals(skipped, service.getMediaPlayer().getCurrentPosition());
        // Two rewinds from about one minute would go below zero, so the position is clamped at 0.
        view(R.id.btnFR).performClick();
        view(R.id.btnFR).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, slider.getProgress());
        assertEquals(0, service.getMediaPlayer().getCurrentPosition());

        // While not playing, a skip only stores the position; near the end it stops at the end.
        view(R.id.btnPlay).performClick();
        // The slider and the progress callback are driven by hand with fromUser true, so the
        // fragment saves 590000 as the stream's position.
        slider.setProgress(590000);
        player.onProgressChanged(slider, 590000, true);
        assertEquals(590000, stream.getPlaybackPosition());
        // A skip from 590000 would pass the 600000 duration, so it stops at 600000.
        player.onProgressUpdate(590000);
        view(R.id.btnFF).performClick();
        assertEquals(600000, stream.getPlaybackPosition());
    }

    @Test
    public void aLiveStreamHasNoSeekingAndShowsItsListenersPlusThisOne() throws Exception {
        play(0, 0);
        // Waits until the test server has a ping under "101". A second ping from another device id
        // then makes the server count two listeners.
        TestHost.waitFor(() -> TestHost.server().pings.containsKey("101"));
        new java.net.URL("http://localhost:8089/api/ping/other-device/101").openStream().close();
        final int listeners = TestHost.server().listeners("101");
        assertEquals(2, listeners);

        // While playing, the label shows the server's count plus one. After the pause below, it
        // shows the count as is.
        view(R.id.btnPlay).performClick();
        view(R.id.btnPlay).performClick();
        TestHost.waitFor(() -> ("Hörer: " + (listeners + 1)).equals(((TextView) view(R.id.listener)).getText().toString()));
        // On the live stream the skip buttons and the slider end up disabled.
        TestHost.waitFor(() -> !view(R.id.btnFF).isEnabled());
        assertFalse(view(R.id.btnFR).isEnabled());
        assertFalse(view(R.id.time_slider).isEnabled());

        view(R.id.btnPlay).performClick();
        assertEquals("Hörer: " + listeners, ((TextView) view(R.id.listener)).getText().toString());
    }

    /**
     * Builds a menu item with the group, id and title the fragment's context-item handler reads.
     * The tests use group 1 for sleep choices and group 0 for export formats.
     */
    private static RoboMenuItem item(int group, int id, String title) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        item.setTitle(title);
        return item;
    }

    @Test
    public void sleepTimerCountsDownEachMinuteAndPausesAtZero() throws Exception {
        play(0, 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        player.onCreateContextMenu(menu, view(R.id.btnTimer), null);
        // Index 0 is the stop entry and index 5 is the longest choice.
        assertEquals("stoppen", menu.getItem(0).getTitle().toString());
        assertEquals("4 Stunden", menu.getItem(5).getTitle().toString());

        // Choosing 15 minutes shows 00:15 at once, and the service's counter drops to 14 without
        // any looper time advancing.
        player.onContextItemSelected(item(1, 1, "15 Minuten"));
        final TextView label = (TextView) view(R.id.sleeptime);
        assertEquals("00:15", label.getText().toString());
        final Field minutes = field("sleepInMinutes");
        TestHost.waitFor(() -> minutes.getInt(service) == 14);

        // The minute tick is called directly by reflection instead of waiting real minutes.
        Method tick = MediaPlayerService.class.getDeclaredMethod("processSleepTimer");
        tick.setAccessible(true);
        tick.invoke(service);
        TestHost.waitFor(() -> "00:14".equals(label.getText().toString()));
        // Fourteen more ticks run the countdown out, which hides the label and pauses playback.
        for (int i = 0; i < 14; i++) {
            tick.invoke(service);
        }
        TestHost.waitFor(() -> label.getVisibility() == View.GONE);
        assertFalse(service.isPlaying());

        // A one-hour choice starts a new countdown. The stop entry at id 0 then hides the label
        // and sets the service's timer field to null.
        player.onContextItemSelected(item(1, 3, "1 Stunde"));
        assertEquals("01:00", label.getText().toString());
        player.onContextItemSelected(item(1, 0, "stoppen"));
        assertEquals(View.GONE, label.getVisibility());
        Field timer = field("sleepTimer");
        assertNull(timer.get(service));

        // An ended service cancels its timer.
        player.onContextItemSelected(item(1, 1, "15 Minuten"));
        // onDestroy is called directly, without stopping the service first.
        service.onDestroy();
        assertNull(timer.get(service));
    }

    @Test
    public void exportStopsThePlayerAndHandsTheUrlToAnAudioApp() throws Exception {
        start(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Before a stream is chosen there is nothing to export.
        player.onCreateContextMenu(menu, view(R.id.btnExport), null);
        assertEquals(0, menu.size());
        play(0);
        player.onCreateContextMenu(menu, view(R.id.btnExport), null);
        // Once stream 0 plays, the export menu lists six formats.
        assertEquals(6, menu.size());
        assertEquals("OPUS (24 kbit/s)", menu.getItem(4).getTitle().toString());

        // Picking a format pauses playback and starts a view intent with that format's URL and the
        // audio wildcard type.
        player.onContextItemSelected(item(0, 4, "OPUS (24 kbit/s)"));
        assertFalse(service.isPlaying());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8089/audio/technikfunk_24.opus", intent.getDataString());
        assertEquals("audio/*", intent.getType());

        // With activity checks on and no audio app present, the launch fails and a toast tells the
        // user.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        player.onContextItemSelected(item(0, 0, "mp3 (source)"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Du hast keine App installiert"));
    }

    @Test
    public void infoOpensTheStreamsDetailPageInTheBrowser() throws Exception {
        play(0, 0);
        // Info opens the stream's detail page in BrowserActivity.
        view(R.id.btnInfo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost:8089/detail/technikfunk/tf042", intent.getDataString());

        // Building BrowserActivity from that intent checks that it loads the intent's data URL
        // into its web view.
        BrowserActivity browser = org.robolectric.Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        assertNotNull(browser);
        assertEquals(intent.getDataString(),
                shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview_browser)).getLastLoadedUrl());
    }

    @Test
    public void theFlattrButtonOpensTheStreamsFlattrPageOrClicksWhenConnected() throws Exception {
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Async tasks are collected instead of run, so the test can count how many were submitted.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            play(1, 0);
            // For stream 1 the button is hidden.
            assertEquals(View.GONE, view(R.id.btnFlattr).getVisibility());
            Stream stream = play(0);
            assertEquals(View.VISIBLE, view(R.id.btnFlattr).getVisibility());
            view(R.id.btnFlattr).performClick();
            // Without a token, a click opens the stream's flattr URL.
            assertEquals(stream.getFlattr(), shadowOf(activity).getNextStartedActivity().getDataString());

            // With a saved token, a click submits one task and shows the success toast at once.
            Flattr.INSTANCE.saveToken(new AccessToken("t0ken"));
            view(R.id.btnFlattr).performClick();
            assertEquals(1, tasks.size());
            assertEquals("Technikfunk wurde erfolgreich geflattert.", ShadowToast.getTextOfLatestToast());

            // With auto-flattr on, playing stream 2 submits a second task without any click.
            Flattr.INSTANCE.enableAutoFlattrStreams(true);
            play(2);
            assertEquals(2, tasks.size());
        } finally {
            // Resets the shared singleton so later tests start with no token and auto-flattr off.
            Flattr.INSTANCE.disconnect();
            Flattr.INSTANCE.enableAutoFlattrStreams(false);
        }
    }
}
