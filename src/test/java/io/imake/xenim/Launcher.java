/*
 * Prints one text snapshot of the started main screen: the action bar title, each pager tab title
 * in brackets, then every stream row, with a heading line where a category starts.
 */
package io.imake.xenim;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.imake.xenim.app.activities.MainActivity;

import org.junit.Test;

/**
 * Starts the app under Robolectric (the host): the API stand-in, the host's part from TestHost, then
 * MainActivity; prints what the screen shows and ends. Run by the README's start command only.
 */
public class Launcher extends TestHost {

    @Test
    public void start() throws Exception {
        // A duration of 0 makes every data source play as a live stream.
        TestHost.playerService(0);
        MainActivity activity = TestHost.startMain();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        StringBuilder screen = new StringBuilder("\n=== " + activity.getSupportActionBar().getTitle() + " ===\nTabs:");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            screen.append(" [").append(pager.getAdapter().getPageTitle(i)).append("]");
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asking the adapter for a fresh row per index prints all streams, not just the rows
            // the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.header);
            if (header.getVisibility() == View.VISIBLE) {
                screen.append("\n-- ").append(header.getText()).append(" --");
            }
            // Each row prints as title | name | date.
            screen.append("\n  ").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.text)).getText())
                    .append(" | ").append(((TextView) row.findViewById(R.id.datetime)).getText());
        }
        // Output goes to standard out only; nothing is asserted.
        System.out.println(screen);
    }
}
