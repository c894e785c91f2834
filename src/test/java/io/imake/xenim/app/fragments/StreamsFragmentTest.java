/*
 * Tests for the streams tab. They check that the feed from the local test server appears as rows
 * under group headers, that tapping a row plays it, that refresh is enabled only on this tab and a
 * failed fetch is retried, and that optional feed parts are parsed. The StreamRepository singleton
 * holds the parsed feed that both the list and the tests read, so tests compare its entries by
 * index and by identity.
 */
package io.imake.xenim.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import io.imake.xenim.AppHelper;
import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.app.activities.MainActivity;
import io.imake.xenim.app.models.Stream;
import io.imake.xenim.app.models.StreamRepository;
import io.imake.xenim.app.services.MediaPlayerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class StreamsFragmentTest extends TestHost {

    private MediaPlayerService service;

    @Before
    public void setUp() throws Exception {
        // Dates are formatted in UTC, so a row's date text is the same on any machine.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        service = TestHost.playerService(0);
    }

    /**
     * Reads the text of a TextView inside a list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsAsRowsGroupedLiveUpcomingRecent() throws Exception {
        MainActivity activity = TestHost.startMain();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        View first = list.getChildAt(0);
        assertEquals("Live", text(first, R.id.header));
        assertEquals("TF042 Netzwerke zu Hause", text(first, R.id.title));
        assertEquals("Technikfunk", text(first, R.id.text));
        assertTrue(text(first, R.id.datetime).endsWith("Wed, 16.12.26 18:00 - 20:30"));
        // Only the first row of a group shows its header, so row 1, the second live entry, hides
        // it.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header).getVisibility());
        View upcoming = list.getChildAt(2);
        assertEquals(View.VISIBLE, upcoming.findViewById(R.id.header).getVisibility());
        assertEquals("Demnächst", text(upcoming, R.id.header));

        List<String> categories = new ArrayList<String>();
        for (Stream s : StreamRepository.INSTANCE.getList()) {
            categories.add(s.getCategory());
        }
        // The repository order matches the rows: two live, one upcoming and two recent entries.
        assertEquals(List.of("live", "live", "upcoming", "recent", "recent"), categories);
    }

    @Test
    public void tappingARowPlaysThatStreamOnThePlayerTab() throws Exception {
        MainActivity activity = TestHost.startMain();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Row 2 is the first upcoming entry, and both its position and its id are 2.
        list.performItemClick(list.getChildAt(2), 2, 2);

        // A tap switches to the player tab and starts playing that stream.
        TestHost.waitFor(() -> pager.getCurrentItem() == 1 && service.isPlaying());
        assertEquals("WW17 Sterne im Winter", service.getMediaPlayer().getStream().getTitle());
    }

    @Test
    public void refreshIsOnlyOnTheStreamsTabAndAFailedFetchIsRetried() throws Exception {
        MainActivity activity = TestHost.startMain();
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Refresh is disabled on the player tab and enabled again on the streams tab.
        pager.setCurrentItem(1);
        assertFalse(menu.findItem(R.id.btn_refresh).isEnabled());
        pager.setCurrentItem(0);
        assertTrue(menu.findItem(R.id.btn_refresh).isEnabled());

        // Lets the first fetch settle, then keeps the first stream so the test can tell when the
        // list is replaced.
        TestHost.idleFor(500);
        final Stream shown = StreamRepository.INSTANCE.getStream(0);
        // The server fails exactly one following feed request.
        TestHost.server().feedFailures.set(1);
        shadowOf(activity).clickMenuItem(R.id.btn_refresh);
        TestHost.waitFor(() -> TestHost.server().feedFailures.get() == 0);
        // The retry waits ten seconds instead of asking again at once; the list is then fetched anew.
        TestHost.idleFor(500);
        // The same object still sits at index 0, so the list was not replaced within that half
        // second.
        assertSame(shown, StreamRepository.INSTANCE.getStream(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten seconds of looper time, a new fetch replaces the stream objects and all five
        // entries are back.
        TestHost.waitFor(() -> StreamRepository.INSTANCE.getStream(0) != shown);
        assertEquals(5, StreamRepository.INSTANCE.getList().size());
    }

    @Test
    public void optionalPartsOfTheFeedAndAFeedWithoutFeeds() throws Exception {
        MainActivity activity = TestHost.startMain();
        StreamRepository repository = StreamRepository.INSTANCE;
        Stream mp3Only = repository.getStream(1);
        // Stream 1 lists a single format, stream 4 lists none, and index 5, one past the end,
        // gives null rather than throwing.
        assertEquals(List.of("mp3 (source)"), new ArrayList<String>(mp3Only.getStreams().keySet()));
        assertTrue(repository.getStream(4).getStreams().isEmpty());
        assertNull(repository.getStream(5));

        // A JSON object without "feeds" leaves the list as it was, and the screen keeps working.
        repository.init("http://localhost:8089/api/listener/none");
        // Gives the fetch of the URL without "feeds" time to run.
        TestHost.idleFor(1000);
        assertEquals(5, repository.getList().size());
        assertEquals(5, ((ListView) activity.findViewById(android.R.id.list)).getCount());
        // Points the repository back at the configured feed URL so that later tests load the
        // normal feed.
        repository.init(AppHelper.url(R.string.url_feed));
    }
}
