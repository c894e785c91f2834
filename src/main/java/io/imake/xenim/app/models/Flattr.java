/*
 * Wraps a Flattr account for the app. It keeps an OAuth access token and two auto-flattr switches
 * in shared preferences, and builds a FlattrService from the token. Clicks and the token exchange
 * run as AsyncTasks off the main thread. Each click task reads the current service and disconnects
 * the account when the server answers "unauthorized". Public setters persist through saveState,
 * and initService creates the service only when a token is held.
 */
package io.imake.xenim.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import io.imake.xenim.App;
import io.imake.xenim.AppHelper;
import io.imake.xenim.Config;

import java.util.EnumSet;

import org.shredzone.flattr4j.FlattrFactory;
import org.shredzone.flattr4j.FlattrService;
import org.shredzone.flattr4j.exception.FlattrException;
import org.shredzone.flattr4j.exception.ForbiddenException;
import org.shredzone.flattr4j.model.AutoSubmission;
import org.shredzone.flattr4j.model.Category;
import org.shredzone.flattr4j.model.Thing;
import org.shredzone.flattr4j.model.UserId;
import org.shredzone.flattr4j.oauth.AccessToken;
import org.shredzone.flattr4j.oauth.AndroidAuthenticator;
import org.shredzone.flattr4j.oauth.Scope;

public enum Flattr {
    INSTANCE;

    public static final String PREFS_NAME = "Flattr";
    public static final String TAG = "xenim_Flattr";
    private AndroidAuthenticator auth = null;
    private FlattrFactory factory = null;
    private FlattrService service = null;
    private AccessToken token = null;
    private boolean auto_flattr_streams = false;
    private boolean auto_flattr_app = false;


    /**
     * Runs when INSTANCE is first used, so the App context must already be available; a stored
     * token yields a ready service immediately.
     */
    Flattr() {
        readFromPreferences();
        factory = FlattrFactory.getInstance();
        initService();
    }

    private void readFromPreferences() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        auto_flattr_streams = settings.getBoolean("auto_flattr_streams", false);
        auto_flattr_app = settings.getBoolean("auto_flattr_app", false);
        String tokenString = settings.getString("token", "");

        // An empty stored string counts as no token.
        if (tokenString != null && tokenString.length() > 0) {
            token = new AccessToken(tokenString);
        }
    }

    /**
     * Leaves service untouched when there is no token.
     */
    private void initService() {
        if (isConnected()) {
            service = factory.createFlattrService(getToken());
        }
    }


    public boolean autoFlattrStreams() {
        return auto_flattr_streams;
    }

    public boolean autoFlattrApp() {
        return auto_flattr_app;
    }

    public void enableAutoFlattrStreams(boolean state) {
        auto_flattr_streams = state;
        saveState();
    }

    public void enableAutoFlattrApp(boolean state) {
        auto_flattr_app = state;
        saveState();
    }

    /**
     * Click on a flattr thing / stream
     *
     * @param flattr_url
     */
    public boolean click(String flattr_url) {

        // Without a service no click is possible; false is returned before the URL is looked at.
        if (service == null) {
            return false;
        }

        // The pattern needs a run of digits between "/thing/" and a further slash, as in
        // ".../thing/12345/name". The result is checked again to be digits only before a task
        // starts, and true means only that the task was queued.
        String flattr_id = AppHelper.extractRE(".*/thing/(\\d+)/.*", flattr_url);
        if (flattr_id != null && flattr_id.length() > 0 && flattr_id.matches("^\\d+$")) {
            new Click().execute(flattr_id);
        } else {
            return false;
        }


        return true;
    }


    /**
     * @param title       Title for Auto-Submission
     * @param description Description Stream/Show/Station
     * @param category    Category (Audio)
     * @param url         URL to OSR station/show/stream
     */
    public boolean click(String flattr_user, String title, String description, String category, String url) {

        // Both the service and a non-empty flattr user are required; the thing is submitted and
        // clicked in one call in the background.
        if (service == null || flattr_user == null || flattr_user.length() <= 0) {
            return false;
        }

        User user = new User(flattr_user);

        AutoSubmission as = new AutoSubmission();
        as.setTitle(title);
        as.setDescription(description);
        as.setCategory(Category.withId(category));
        as.setUrl(url);
        as.setUser(user);
        new CreateAndClick().execute(as);

        return true;
    }

    /**
     * Save a current authentication state
     */
    public void saveState() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null token removes the key, so readFromPreferences finds an empty string next time.
        if (token == null) {
            editor.remove("token");
        } else {
            editor.putString("token", token.getToken());
        }
        editor.putBoolean("auto_flattr_streams", auto_flattr_streams);
        editor.putBoolean("auto_flattr_app", auto_flattr_app);
        editor.commit();
    }


    /**
     * saves a new access token and reinitialize flattr service
     */
    public void saveToken(AccessToken token) {
        // A null token leaves any existing service in place; the state is saved either way.
        this.token = token;
        if (token != null) {
            initService();
        }
        saveState();
    }

    /**
     * Return an flattr access token object or null
     */
    public AccessToken getToken() {
        return this.token;
    }

    /**
     * Check if there is a valid connection to flattr
     */
    public boolean isConnected() {
        // Only checks that a token is held; the token is not validated against the server.
        if (this.token == null) {
            this.token = getToken();
        }
        return (this.token != null);
    }


    /**
     * Clears both token and service, so later clicks return false and queued tasks stop at their
     * service check.
     */
    public void disconnect() {
        this.token = null;
        service = null;
        saveState();
    }

    /**
     * Built once on first use with the app's package, key and secret, and limited to the flattr
     * scope.
     */
    public AndroidAuthenticator getAndroidAuthenticator() {
        if (auth == null) {
            auth = new AndroidAuthenticator(
                    Config.PACKAGE, Config.FLATTR_APP_KEY, Config.FLATTR_APP_SECRET);
            auth.setScope(EnumSet.of(Scope.FLATTR));
        }
        return auth;
    }


    /**
     * The token is fetched in the background; on success, saveToken runs on that background
     * thread.
     */
    public void receiveToken(Uri uri) {
        new GetAccessToken().execute(uri);

    }


    /**
     * Click Async Task
     */
    class Click extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... flattr_id) {
            // A task queued before a disconnect (e.g. an earlier task's "unauthorized") finds no service.
            FlattrService service = Flattr.this.service;
            // The service is read once into a local, so the null check and the calls use the same
            // object.
            if (service == null) {
                return 1l;
            }
            try {
                Thing thing = service.getThing(Thing.withId(flattr_id[0]));
                service.click(thing);
            } catch (ForbiddenException e) {
                // Only an "unauthorized" code clears the session; other failures are just logged,
                // and the token is kept.
                if (e.getCode() != null && e.getCode().equals("unauthorized")) {
                    Log.i(TAG, "Flattr Session no longer valid. Reset auth.");
                    // reset session
                    Flattr.INSTANCE.disconnect();
                }
                e.printStackTrace();
            } catch (FlattrException e) {
                e.printStackTrace();
            }
            // The result value is always 1 and carries no outcome.
            return 1l;
        }


    }


    /**
     * Submits an AutoSubmission and clicks it; error handling matches Click.
     */
    class CreateAndClick extends AsyncTask<AutoSubmission, Integer, Long> {

        @Override
        protected Long doInBackground(AutoSubmission... as) {
            FlattrService service = Flattr.this.service;
            if (service == null) {
                return 1l;
            }
            try {
                service.click(as[0]);
            } catch (ForbiddenException e) {
                if (e.getCode() != null && e.getCode().equals("unauthorized")) {
                    Log.i(TAG, "Flattr Session no longer valid. Reset auth.");
                    // reset session
                    Flattr.INSTANCE.disconnect();
                }
                e.printStackTrace();

            } catch (FlattrException e) {
                e.printStackTrace();
            }
            return 1l;
        }
    }


    /**
     * Get Access Token for the received intent uri Async Task
     */
    class GetAccessToken extends AsyncTask<Uri, Integer, Long> {

        @Override
        protected Long doInBackground(Uri... uri) {
            AndroidAuthenticator auth = getAndroidAuthenticator();

            try {

                // Exchanges the callback URI for a token; a failure leaves the current token
                // unchanged.
                AccessToken token = auth.fetchAccessToken(uri[0]);
                saveToken(token);
            } catch (FlattrException e) {
                e.printStackTrace();
            }
            return 1l;
        }
    }


    /**
     * Minimal UserId holding the flattr user name passed to click.
     */
    private class User implements UserId {
        private String user_id = "";

        User(String user_id) {
            this.user_id = user_id;
        }

        @Override
        public String getUserId() {
            return user_id;
        }

    }


}
