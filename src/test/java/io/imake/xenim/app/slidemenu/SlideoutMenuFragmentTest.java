/*
 * Drives the slide-out channel menu of MainActivity and the ChannelRepository singleton behind it
 * against the test API server. The first test toggles a channel, switches to whitelist mode and
 * flips all channels with the global checkbox. It then checks that hiding the menu saves the
 * selection and posts it under the device id set in setUp. The second test works on the repository
 * directly: migrating an old blacklist preference, the empty list before the fetch returns,
 * inversion with save and load, and the delayed retry after a failed fetch.
 */
package io.imake.xenim.app.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.app.activities.MainActivity;
import io.imake.xenim.app.models.ChannelRepository;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SlideoutMenuFragmentTest extends TestHost {

    @Before
    public void setUp() throws Exception {
        TestHost.playerService(0);
        // The server files posted selections under this device id, which the first test looks up
        // at its end.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ChannelRepository.PREFS_NAME, 0);
    }

    @Test
    public void channelMenuTogglesChannelsAndModesAndSendsTheSelectionWhenHidden() throws Exception {
        MainActivity activity = TestHost.startMain();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        View menu = activity.findViewById(R.id.fragment_slideoutmenu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        final ListView list = (ListView) menu.findViewById(R.id.listChannels);
        // Channels arrive from the server in the background, so the test polls until all three
        // rows exist.
        TestHost.waitFor(() -> list.getChildCount() == 3);
        CheckBox global = (CheckBox) menu.findViewById(R.id.cbGlobalPNState);
        ChannelRepository channels = ChannelRepository.INSTANCE;
        assertEquals("Technikfunk", channels.getList().get(0).toString());
        assertTrue(((RadioButton) menu.findViewById(R.id.mode_blacklist)).isChecked());
        assertTrue(global.isChecked());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(channels.getList().get(0).isActive());
        assertTrue(list.isItemChecked(0));

        // Switching to the whitelist inverts every channel.
        RadioButton whitelist = (RadioButton) menu.findViewById(R.id.mode_whitelist);
        whitelist.setPressed(true);
        whitelist.performClick();
        whitelist.setPressed(false);
        assertEquals(ChannelRepository.PushChannelMode.WHITELIST, channels.getMode());
        assertFalse(channels.getList().get(0).isActive());
        assertTrue(channels.getList().get(1).isActive());
        assertTrue(global.isChecked());

        // The first click on the global box deactivates every channel and the second activates
        // every one.
        global.performClick();
        assertFalse(channels.hasActiveChannel());
        global.performClick();
        assertFalse(channels.hasInactiveChannel());
        // Turning off row 1 leaves two of the three channels active, the two the saved string
        // lists.
        list.performItemClick(list.getChildAt(1), 1, 1);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.GONE, menu.getVisibility());
        // The saved string holds the active channels' ids, each followed by a comma. Mode 0 is
        // whitelist; the second test shows 1 is blacklist.
        assertEquals("technik,wissen,", prefs().getString("selected_channels", null));
        assertEquals(0, prefs().getInt("push_channel_mode", -1));
        // The selection is posted in the background. The server stores the mode name, a space and
        // the posted JSON array.
        TestHost.waitFor(() -> "whitelist [\"technik\",\"wissen\"]".equals(TestHost.server().channelSelections.get("device-1")));
    }

    @Test
    public void repositoryRulesForModeMigrationEmptyListsAndTheSavedSelection() throws Exception {
        final ChannelRepository channels = ChannelRepository.INSTANCE;
        TestHost.waitFor(() -> channels.getList().size() == 3);
        // Only the old blacklist key is left, so init moves its value into selected_channels and
        // picks blacklist mode.
        prefs().edit().clear().putString("blacklist", "kultur,").commit();
        channels.init("http://localhost:8089/api/channels");
        assertEquals(ChannelRepository.PushChannelMode.BLACKLIST, channels.getMode());
        assertEquals("kultur,", prefs().getString("selected_channels", null));
        assertEquals(1, prefs().getInt("push_channel_mode", -1));

        // Until the server answers the list is empty: nothing active, something inactive.
        assertTrue(channels.getList().isEmpty());
        assertFalse(channels.hasActiveChannel());
        assertTrue(channels.hasInactiveChannel());

        TestHost.waitFor(() -> channels.getList().size() == 3);
        assertTrue(channels.getList().get(1).isActive());
        // The saved "kultur," marks index 1 active and leaves index 0 inactive.
        assertFalse(channels.getList().get(0).isActive());

        // Inverting flips every channel. Saving then stores the two that became active, and load
        // reads them back.
        channels.invertState();
        channels.save();
        assertEquals("technik,wissen,", prefs().getString("selected_channels", null));
        channels.load();
        assertTrue(channels.getList().get(0).isActive());
        assertFalse(channels.getList().get(1).isActive());

        // A failed fetch is retried after ten seconds, not at once.
        TestHost.server().channelFailures.set(1);
        channels.refresh();
        TestHost.waitFor(() -> TestHost.server().channelFailures.get() == 0);
        // Half a second later the list is still empty, so no retry ran at once. Only advancing the
        // main looper by ten seconds lets the refetch happen.
        TestHost.idleFor(500);
        assertTrue(channels.getList().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestHost.waitFor(() -> channels.getList().size() == 3);

        // A saved mode is kept and the old value is not moved again.
        prefs().edit().putInt("push_channel_mode", 0).putString("blacklist", "technik,").commit();
        channels.init("http://localhost:8089/api/channels");
        assertEquals(ChannelRepository.PushChannelMode.WHITELIST, channels.getMode());
        assertEquals("technik,wissen,", prefs().getString("selected_channels", null));
        TestHost.waitFor(() -> channels.getList().size() == 3);
    }
}
