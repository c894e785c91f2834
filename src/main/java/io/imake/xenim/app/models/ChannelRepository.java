/*
 * Keeps the process-wide list of channels, downloads it from a configured URL, and marks each
 * channel active or inactive from a comma-separated selection stored in shared preferences. It
 * also posts that selection to the server. init must run first: it sets the URL and the push mode,
 * then calls refresh. refresh replaces the list from the server, and on success load applies the
 * stored selection and notifies the delegate. save writes the selection and mode back and then
 * calls send.
 */
package io.imake.xenim.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import io.imake.xenim.App;
import io.imake.xenim.AppHelper;
import io.imake.xenim.DeviceInfo;
import io.imake.xenim.R;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-element enum used as a singleton, so all callers share one list, mode and HTTP client.
 */
public enum ChannelRepository {
    INSTANCE;
    public static final String PREFS_NAME = "Channels";
    private static final String TAG = "xenim_ChannelRepository";
    private String url = null;
    private AsyncHttpClient client = new AsyncHttpClient();
    /** android-async-http 1.4.4 holds a response handler only weakly: the pending one is kept here. */
    private JsonHttpResponseHandler handler = null;
    /**
     * Public and also handed out by getList, so the same list object is read and edited elsewhere.
     */
    public List<Channel> data = new ArrayList<Channel>();
    private ChannelRepositoryDelegate delegate = null;
    private PushChannelMode pushChannelMode = null;

    public enum PushChannelMode {
        WHITELIST, BLACKLIST
    }

    /**
     * Initialize the model
     */


    public void init(String url) {
        this.url = url;

        // read selected channels from settings
        SharedPreferences settings = App.getAppContext().getSharedPreferences(ChannelRepository.PREFS_NAME, Context.MODE_PRIVATE);

        // initial read
        if (settings.getInt("push_channel_mode", -1) != -1) {
            // The mode is stored as its enum ordinal, so reordering PushChannelMode would change
            // what saved values mean; the default 1 is never reached because the key is known to
            // exist here.
            pushChannelMode = PushChannelMode.values()[settings.getInt("push_channel_mode", 1)];
        } else {
            // if no saved push_channel_mode exists, initialize with BLACKLIST mode
            pushChannelMode = PushChannelMode.BLACKLIST;
            // On a first run with no saved mode, the value under the older "blacklist" key is
            // copied to "selected_channels" and treated as a blacklist.
            String blacklist = settings.getString("blacklist", ""); // read old settings value
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("selected_channels", blacklist);
            editor.putInt("push_channel_mode", pushChannelMode.ordinal());
            editor.commit();
        }

        refresh();
    }


    public PushChannelMode getMode() {
        return this.pushChannelMode;
    }

    public void setMode(PushChannelMode mode) {
        pushChannelMode = mode;
    }


    public void refresh() {
        // flush the old data
        data.clear();

        // download the json result from the server
        client.setTimeout(10000);
        // A failed request starts a new refresh after ten seconds, which clears the list again.
        // There is no retry count.
        client.get(url, null, handler = new JsonHttpResponseHandler() {
            // The retry is posted to the main looper, so the repeated refresh runs on the main
            // thread.
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                // retry
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, 10000);
            }

            @Override
            public void onSuccess(JSONArray object) {
                try {
                    // Every downloaded channel starts active; load then overwrites each flag from
                    // the saved selection. A missing id or title becomes an empty string through
                    // optString.
                    for (int i = 0; i < object.length(); i++) {
                        JSONObject jo = object.getJSONObject(i);
                        Channel s = new Channel(jo.optString("id"), jo.optString("title"), true);
                        data.add(s);
                    }
                    load();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }


    public void setAllActive(boolean state) {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setActive(state);
        }
    }

    public void invertState() {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).setActive(!data.get(i).isActive());
        }
    }

    /**
     * Returns false for an empty list, and true as soon as one active channel is found.
     */
    public boolean hasActiveChannel() {
        boolean state = false;
        for (int i = 0; i < data.size(); i++) {
            state = data.get(i).isActive();
            if (state) break;
        }
        return state;

    }

    /**
     * Returns true for an empty list, and otherwise true as soon as one inactive channel is found.
     */
    public boolean hasInactiveChannel() {
        boolean state = true;
        for (int i = 0; i < data.size(); i++) {
            state = !data.get(i).isActive();
            if (state) break;
        }
        return state;

    }

    /**
     * The cast holds because data is created as an ArrayList at its declaration; the caller gets
     * the live list, not a copy.
     */
    public ArrayList<Channel> getList() {
        return (ArrayList) data;
    }


    public void load() {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedChannels = settings.getString("selected_channels", "");


        // mark channels contained in the saved selection as active
        if (selectedChannels.length() > 0) {
            // String.split drops trailing empty strings, so the trailing comma written by save
            // adds no empty id: "a,b," gives [a, b].
            ArrayList<String> selectedChannelsArr = new ArrayList<String>(Arrays.asList(selectedChannels.split(",")));
            for (int i = 0; i < data.size(); i++) {
                if (selectedChannelsArr.contains(data.get(i).getId())) {
                    data.get(i).setActive(true);
                } else {
                    data.get(i).setActive(false);
                }
            }
        } else {
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setActive(false); // disable all if the selection is empty
            }
        }

        if (delegate != null) {
            delegate.OnRefresh();
        }


    }

    public void setDelegate(ChannelRepositoryDelegate delegate) {
        this.delegate = delegate;
    }


    /**
     * Builds the selection with a trailing comma, for example "a,b," for active channels a and b,
     * or an empty string when none is active. The mode is stored beside it as its ordinal.
     */
    public void save() {
        String selectedChannels = "";
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isActive()) {
                selectedChannels += data.get(i).getId() + ",";
            }
        }

        SharedPreferences settings = App.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("selected_channels", selectedChannels);
        editor.putInt("push_channel_mode", pushChannelMode.ordinal());
        editor.commit();

        send(); // send selected channels list to the server
    }


    public JSONArray getSelectedChannels() {
        JSONArray jArr = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            Channel c = data.get(i);
            if (c.isActive()) {
                jArr.put(data.get(i).getId());
            }
        }
        return jArr;
    }


    public void send() {
        String url;

        // determine url for the current mode
        if (getMode() == PushChannelMode.BLACKLIST) {
            // The same device UDID is passed as both format arguments; only the URL template
            // differs between the two modes.
            url = MessageFormat.format(AppHelper.url(R.string.url_channel_blacklist), DeviceInfo.getUDID(), DeviceInfo.getUDID());
        } else {
            url = MessageFormat.format(AppHelper.url(R.string.url_channel_whitelist), DeviceInfo.getUDID(), DeviceInfo.getUDID());
        }


        try {
            // The body is the JSON array of active ids, for example ["a","b"]; the server's
            // response is not used.
            client.post(App.getAppContext(), url, new StringEntity(getSelectedChannels().toString()), "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String response) {
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }


}
