/*
 * Tests for the info tab's web view, run against a local test server. The fragment is taken from
 * MainActivity's pager adapter by its "info" key. The tests call its WebViewClient directly
 * through the shadow web view. They check that loads show and hide a loading indicator, that
 * history entries pushed into the shadow set the back and forward buttons, that mail and outside
 * links go to other apps, and that the shown URL returns after the activity is recreated.
 */
package io.imake.xenim.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.imake.xenim.R;
import io.imake.xenim.TestHost;
import io.imake.xenim.app.activities.MainActivity;

import java.net.URLDecoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class InfoFragmentTest extends TestHost {

    /**
     * INFO is the page the tab loads first. DETAIL is a page on the same server that stays inside
     * the web view.
     */
    private static final String INFO = "http://localhost:8089/api/info";
    private static final String DETAIL = "http://localhost:8089/detail/technikfunk/tf042";

    @Before
    public void setUp() throws Exception {
        TestHost.playerService(0);
    }

    /**
     * Looks up the info fragment through the pager adapter and returns its root view. The activity
     * must already be set up, or the fragment has no view yet.
     */
    private static View info(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return ((MainActivity.XViewPagerAdapter) pager.getAdapter()).getFragment("info").getView();
    }

    @Test
    public void infoPageLoadsWithHistoryButtonsReloadAndLoadingIndicator() {
        View root = info(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebView webview = (WebView) root.findViewById(R.id.webview_info);
        WebViewClient client = shadowOf(webview).getWebViewClient();
        View indicator = root.findViewById(R.id.loading_indicator);
        assertEquals(INFO, shadowOf(webview).getLastLoadedUrl());
        // With an empty history there is nothing to go back to.
        assertFalse(root.findViewById(R.id.btnBack).isEnabled());

        // A finished page hides the indicator as INVISIBLE rather than GONE, so the indicator
        // keeps its place in the layout.
        client.onPageFinished(webview, INFO);
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        // False means the web view loads the link itself, and the client still shows the indicator
        // for the new load.
        assertFalse(client.shouldOverrideUrlLoading(webview, DETAIL));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // History is filled through the shadow with DETAIL last, so back is possible and forward
        // is not. The onLoadResource call that follows is what lets the fragment update its
        // buttons.
        shadowOf(webview).pushEntryToHistory(INFO);
        shadowOf(webview).pushEntryToHistory(DETAIL);
        client.onLoadResource(webview, DETAIL);
        assertTrue(root.findViewById(R.id.btnBack).isEnabled());
        assertFalse(root.findViewById(R.id.btnForward).isEnabled());

        // Each button click reaches the web view exactly once, as the shadow's invocation counts
        // show.
        root.findViewById(R.id.btnBack).performClick();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        root.findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadowOf(webview).getReloadInvocations());
    }

    @Test
    public void linksOpenInPlaceInAMailAppOrOutside() throws Exception {
        View root = info(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebView webview = (WebView) root.findViewById(R.id.webview_info);
        WebViewClient client = shadowOf(webview).getWebViewClient();

        // True means the client handled the link itself by starting an activity.
        assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:feedback@localhost?subject=Feedback"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The fragment appends a body parameter to the mailto link. Once decoded, the body holds a
        // line starting with "Android ".
        assertTrue(mail.getDataString().startsWith("mailto:feedback@localhost?subject=Feedback&body="));
        assertTrue(URLDecoder.decode(mail.getDataString(), "UTF-8").contains("\nAndroid "));

        // Each outside link is passed unchanged as the data of the started activity.
        for (String outside : new String[] {"https://app.net/exampleapp", "https://flattr.com/thing/1/app", "irc://localhost/podcasts"}) {
            assertTrue(client.shouldOverrideUrlLoading(webview, outside));
            assertEquals(outside, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        }

        // A launch that fails is only logged.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on and no app to take these links, the launches fail, yet the
        // client still returns true for both.
        assertTrue(client.shouldOverrideUrlLoading(webview, "irc://localhost/podcasts"));
        assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:feedback@localhost?subject=Feedback"));

        // A same-server link is not handed out, so no activity is started at all.
        assertFalse(client.shouldOverrideUrlLoading(webview, DETAIL));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theShownUrlSurvivesARecreatedScreen() {
        // DETAIL is loaded so that the restored web view can be checked for it rather than for the
        // first page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((WebView) info(controller.get()).findViewById(R.id.webview_info)).loadUrl(DETAIL);

        // recreate tears the activity down and builds a new one from its saved state.
        controller.recreate();

        // The pager takes its restored fragments back from the fragment manager.
        WebView webview = (WebView) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.webview_info);
        assertEquals(DETAIL, shadowOf(webview).getLastLoadedUrl());
    }
}
