/*
 * Keeps one shared list of streams, filled from a JSON feed whose address is given to init, which
 * stores it and starts the first refresh. Each refresh sends an asynchronous GET. A failure
 * schedules the same request again on the main looper. A success, when a delegate is set, is
 * parsed on the delegate fragment's UI thread, and the fragment is then told through
 * onStreamUpdate. Entries come from the feed arrays named in types, in that order.
 */
package io.imake.xenim.app.models;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import io.imake.xenim.app.fragments.StreamsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum StreamRepository {

    /**
     * The single instance, whose list, URL, client and delegate persist across all calls in the
     * process.
     */
    INSTANCE;

    private static final String TAG = "xenim_StreamRepository";
    /**
     * Must be a StreamsFragment or null, because a successful response casts it to
     * StreamsFragment.
     */
    private Object delegate;
    /**
     * Set by init and reused by every later refresh, including the retries scheduled after a
     * failure.
     */
    private String url = null;
    private AsyncHttpClient client = new AsyncHttpClient();
    /** android-async-http 1.4.4 holds a response handler only weakly: the pending one is kept here. */
    private JsonHttpResponseHandler handler = null;
    /**
     * getList hands out this same object and each refresh refills it in place, so callers holding
     * it see new contents without fetching it again.
     */
    private ArrayList<Stream> data = new ArrayList<Stream>();
    /**
     * The order here sets the order of the list: all live entries, then upcoming, then recent.
     * Each key must exist under "feeds", or the whole parse stops with a JSONException.
     */
    private List<String> types = Arrays.asList("live", "upcoming", "recent");

    public void setDelegate(Object delegate) {
        this.delegate = delegate;
    }

    public void init(String url) {
        this.url = url;
        refresh();
    }

    public void debug() {

    }

    public ArrayList<Stream> getList() {
        return data;
    }

    /**
     * Any exception from get is swallowed, so an out-of-range index yields null: with three
     * streams, getStream(3) returns null.
     */
    public Stream getStream(int i) {
        Stream s = null;
        try {
            s = getList().get(i);
        } catch (Exception e) {
        }
        return s;
    }

    public List<String> getTypes() {
        return types;
    }

    public void refresh() {
        Log.i(TAG, "refresh");
        // 10000 ms.
        client.setTimeout(10000);
        client.get(this.url, null, handler = new JsonHttpResponseHandler() {

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // Any failure re-issues the same request after ten seconds, with no limit on
                // attempts.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 10000);
            }

            @Override
            public void onSuccess(final JSONObject object) {
                // With no delegate the response is dropped and the list keeps its old contents.
                if (delegate != null) {
                    ((StreamsFragment) delegate).getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The list is refilled on the UI thread once the whole response
                                // is parsed. If a JSONException occurs, it keeps its previous
                                // contents and onStreamUpdate is not called.
                                ArrayList<Stream> parsed = new ArrayList<Stream>();
                                for (int j = 0; j < types.size(); j++) {
                                    String type = types.get(j);
                                    JSONArray t = object.getJSONObject("feeds").getJSONArray(type);
                                    for (int i = 0; i < t.length(); i++) {
                                        JSONObject jo = t.getJSONObject(i);
                                        Stream s = new Stream();
                                        s.setId(jo.optString("id"));
                                        s.setChannel(jo.optString("channel"));
                                        // The "author" object is required and throws when absent,
                                        // while every optString field becomes an empty string when
                                        // missing.
                                        s.setName(jo.getJSONObject("author").optString("name"));
                                        s.setCover(jo.getJSONObject("author").optString("cover"));
                                        s.setWeb(jo.getJSONObject("author").optString("web"));
                                        s.setTitle(jo.optString("title"));
                                        s.setDescription(jo.optString("description"));
                                        s.setStart(jo.optString("start"));
                                        s.setEnd(jo.optString("end"));
                                        s.setFlattr(jo.optString("flattr"));
                                        s.setFlattrUser(jo.optString("flattr_user"));
                                        s.setUrl(jo.optString("url"));
                                        // Each stream format is optional, and a missing format
                                        // leaves its setter uncalled.
                                        if (jo.has("stream")) {
                                            if (jo.getJSONObject("stream").has("mp3")) {
                                                s.setAudio(jo.getJSONObject("stream").getString("mp3"));
                                            }
                                            if (jo.getJSONObject("stream").has("hls")) {
                                                s.setAudio_hls(jo.getJSONObject("stream").getString("hls"));
                                            }
                                            if (jo.getJSONObject("stream").has("opus")) {
                                                s.setAudio_opus(jo.getJSONObject("stream").getString("opus"));
                                            }
                                        }
                                        // The category is the feed key the entry came from, for
                                        // example "upcoming".
                                        s.setCategory(type);
                                        parsed.add(s);
                                    }
                                }
                                data.clear();
                                data.addAll(parsed);
                                Log.i(TAG, "refresh completed");
                                ((StreamsFragment) delegate).onStreamUpdate();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        });
    }

}
