/*
 * Checks that each help overlay shows on first use only. The streams overlay appears at the first
 * start and the player overlay on the first played stream. Neither appears after a later start
 * within the same test.
 */
package io.imake.xenim.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.imake.xenim.App;
import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.app.activities.MainActivity;

import org.junit.Test;

public class AppTutorialTest extends TestHost {

    @Test
    public void eachHelpOverlayShowsOnceAndATapDismissesIt() throws Exception {
        TestHost.playerService(0);
        MainActivity activity = TestHost.startMain();
        View overlay = activity.findViewById(R.id.help_overlay);
        assertEquals(activity.getString(R.string.help_streams), ((TextView) overlay.findViewById(R.id.help_text)).getText().toString());
        overlay.performClick();
        assertNull(activity.findViewById(R.id.help_overlay));

        // A play_stream broadcast with stream index 0 opens the player screen, which brings up the
        // player overlay.
        Intent play = new Intent("play_stream");
        play.putExtra("stream", 0);
        App.mBroadcaster.sendBroadcast(play);
        TestHost.waitFor(() -> activity.findViewById(R.id.help_overlay) != null);
        assertEquals(activity.getString(R.string.help_player),
                ((TextView) activity.findViewById(R.id.help_text)).getText().toString());
        activity.findViewById(R.id.help_overlay).performClick();

        // A second start and a second stream show neither again.
        TestHost.playerService(0);
        MainActivity second = TestHost.startMain();
        assertNull(second.findViewById(R.id.help_overlay));
        App.mBroadcaster.sendBroadcast(play);
        // Waits 300 ms of real time while running the looper, giving a wrongly shown overlay time
        // to appear.
        final long until = System.currentTimeMillis() + 300;
        TestHost.waitFor(() -> System.currentTimeMillis() > until);
        assertNull(second.findViewById(R.id.help_overlay));
    }
}
