/*
 * Decides per tutorial type, from a stored flag, whether to show a help overlay. It writes the
 * flag before inflating, then lays the overlay over the activity's content view until it is
 * tapped.
 */
package io.imake.xenim.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import io.imake.xenim.R;

/**
 * Shows a screen's help overlay the first time only (remembered per type in the "Tutorial"
 * preferences); a tap dismisses it.
 */
public class AppTutorial {

    public static final String PREFS_NAME = "Tutorial";

    public enum TUTORIAL_TYPE {
        STREAMS, PLAYER
    }

    public static void showTutorial(Activity activity, TUTORIAL_TYPE type) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.getBoolean(type.name(), false)) {
            return;
        }
        // Written at once with commit, so the overlay counts as shown even if the screen closes
        // before the tap.
        settings.edit().putBoolean(type.name(), true).commit();

        int layout = (type == TUTORIAL_TYPE.STREAMS) ? R.layout.help_overlay_streams : R.layout.help_overlay_player;
        final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated against the content view to get its layout params, but not attached; addView
        // puts it on top afterwards.
        final View overlay = activity.getLayoutInflater().inflate(layout, content, false);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(overlay);
            }
        });
        content.addView(overlay);
    }
}
