/*
 * Checks when the shared Flattr singleton accepts a click. Clicks are accepted only after a token
 * is saved, and only for a thing URL with a numeric id or for a non-empty user. The AsyncTask
 * executor is replaced by a list, so the work each accepted click queues can be counted and then
 * run by hand, and tearDown disconnects so no session carries into the next test.
 */
package io.imake.xenim.app.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.imake.xenim.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.shredzone.flattr4j.oauth.AccessToken;

public class FlattrTest extends TestHost {

    @After
    public void tearDown() {
        Flattr.INSTANCE.disconnect();
    }

    @Test
    public void clicksNeedAServiceAThingIdOrAUser() {
        List<Runnable> tasks = new ArrayList<Runnable>();
        // From here on, AsyncTask work is only stored in this list, not run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Flattr flattr = Flattr.INSTANCE;
        assertFalse(flattr.click("https://flattr.com/thing/1234567/Technikfunk"));
        assertFalse(flattr.click("user", "t", "d", "audio", "http://x"));

        flattr.saveToken(new AccessToken("t0ken"));
        assertTrue(flattr.click("https://flattr.com/thing/1234567/Technikfunk"));
        assertFalse(flattr.click("https://flattr.com/thing/abc/Technikfunk"));
        assertFalse(flattr.click("https://flattr.com/profile/technikfunk"));
        assertTrue(flattr.click("user", "t", "d", "audio", "http://x"));
        assertFalse(flattr.click("", "t", "d", "audio", "http://x"));
        assertFalse(flattr.click(null, "t", "d", "audio", "http://x"));
        // One task for each click that returned true: the numeric thing URL and the user "user".
        // Rejected clicks queue nothing.
        assertEquals(2, tasks.size());

        // A click queued before the session ended (an earlier click's "unauthorized") runs without a service.
        flattr.disconnect();
        tasks.get(0).run();
        tasks.get(1).run();
    }
}
