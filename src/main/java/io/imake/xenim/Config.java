package io.imake.xenim;

/**
 * Fixed settings. The service keys the project does not have are empty placeholders.
 */
public final class Config {

    public static final String FLURRY_API_KEY = "";
    public static final String GCM_SENDER_ID = "";
    /** Filled with a stream's url (String.format). */
    public static final String URL_DETAIL_PAGE = "http://localhost:8089/detail/%s";
    /** Host of flattr4j's OAuth callback URI, flattr4j://PACKAGE/authenticate. */
    public static final String PACKAGE = "io.imake.xenim";
    public static final String FLATTR_APP_KEY = "";
    public static final String FLATTR_APP_SECRET = "";
    /** The app's own Flattr thing, flattred at start when the auto-flattr-app option is on. */
    public static final String FLATTR_THING_URL = "https://flattr.com/thing/1/app";

    private Config() {
    }
}
