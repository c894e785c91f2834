package io.imake.xenim;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppHelper {

    private AppHelper() {
    }

    /**
     * The server base (url_base, or url_base_debug when the debug string is "true") joined with
     * the given string resource.
     */
    public static String url(int resId) {
        Context context = App.getAppContext();
        boolean debug = Boolean.parseBoolean(context.getString(R.string.debug));
        return context.getString(debug ? R.string.url_base_debug : R.string.url_base) + context.getString(resId);
    }

    /** Darkens the button while it is pressed. */
    public static void buttonPressedEffect(final ImageButton button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    button.setColorFilter(Color.argb(120, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    button.clearColorFilter();
                }
                return false;
            }
        });
    }

    /** Enables or disables the button; a disabled one shows faded. */
    public static void enableIB(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        button.setImageAlpha(enabled ? 255 : 80);
    }

    /** Milliseconds as a clock time: "mm:ss" below an hour, "h:mm:ss" from one hour on. */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /** The first group of the pattern's first match in text, or null. */
    public static String extractRE(String pattern, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find() ? m.group(1) : null;
    }
}
