/*
 * Shared base for screens with the main action bar. actionBarSetup wires the title, the home
 * control and the slide-out menu fragment. The options menu dispatches refresh, Flattr and exit,
 * and a stored flag carries the refresh item's enabled state across menu creation. Subclasses must
 * call actionBarSetup after setting a layout that holds fragment_slideoutmenu, and before
 * toggleSlideoutMenu can run.
 */
package io.imake.xenim.app.activities;

import android.content.Intent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.imake.xenim.App;
import io.imake.xenim.R;
import io.imake.xenim.app.slidemenu.SlideoutMenuFragment;

/**
 * Action bar with the main menu (refresh, Flattr, exit) and the home control that shows and hides
 * the channel menu, which is hosted in the layout's fragment_slideoutmenu container.
 */
public class BaseActivity extends SherlockFragmentActivity {

    private MenuItem refreshItem = null;
    private boolean refreshEnabled = true;
    private SlideoutMenuFragment slideoutMenu = null;

    public void actionBarSetup() {
        getSupportActionBar().setTitle(R.string.ab_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reuses the fragment the manager restored after a recreation, so a second copy is not
        // added to the container.
        slideoutMenu = (SlideoutMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_slideoutmenu);
        if (slideoutMenu == null) {
            slideoutMenu = new SlideoutMenuFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_slideoutmenu, slideoutMenu).commit();
        }
    }

    public void toggleSlideoutMenu() {
        View menu = findViewById(R.id.fragment_slideoutmenu);
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
            // Only hiding is reported to the fragment; showing just makes the container visible.
            slideoutMenu.onHidden();
        } else {
            menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
        refreshItem = menu.findItem(R.id.btn_refresh);
        // The menu may be built after enableRefreshButton has run, so it picks up the stored flag.
        refreshItem.setEnabled(refreshEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                toggleSlideoutMenu();
                return true;
            case R.id.btn_refresh:
                ((App) getApplication()).getStreamRepository().refresh();
                return true;
            case R.id.btn_flattr:
                startActivity(new Intent(this, FlattrActivity.class));
                return true;
            case R.id.btn_exit:
                exit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** The refresh item is only enabled while the Streams tab shows. */
    public void enableRefreshButton(boolean enabled) {
        refreshEnabled = enabled;
        // Before the menu exists, only the flag is kept.
        if (refreshItem != null) {
            refreshItem.setEnabled(enabled);
        }
    }

    public void exit() {
        // finish closes this activity only.
        finish();
    }
}
