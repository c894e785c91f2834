/*
 * Drives the app's media player service and mirrors its state in the player screen. onCreateView
 * binds to MediaPlayerService and registers for the "play_stream" broadcast. A selected stream
 * goes through initStream into the service, and the connection callback and syncUI copy the
 * service's stream into the views. The service then reports back through the
 * XMediaPlayerServiceClient callbacks for progress, duration, buffering, playback start and stop,
 * and the sleep timer. The shouldPlaying flag holds the state the user asked for, and togglePlay
 * brings the service in line with it. A seek sets progressUpdateLock for five seconds, and a timer
 * fetches the listener count of live streams every minute.
 */
package io.imake.xenim.app.fragments;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import io.imake.xenim.App;
import io.imake.xenim.AppHelper;
import io.imake.xenim.R;
import io.imake.xenim.ReflectingLayout;
import io.imake.xenim.XMediaPlayerServiceClient;
import io.imake.xenim.app.AppTutorial;
import io.imake.xenim.app.activities.BrowserActivity;
import io.imake.xenim.app.models.Flattr;
import io.imake.xenim.app.models.Stream;
import io.imake.xenim.app.services.MediaPlayerService;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/** This fragment controls MediaPlayer service */
public class PlayerFragment extends SherlockFragment implements XMediaPlayerServiceClient, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "xenim_PlayerFragment";
    public Context context;
    /**
     * Current stream. The broadcast receiver sets it from the repository, and syncUI overwrites it
     * with the service's stream, which may be null.
     */
    private Stream stream = null;
    private ViewGroup rootViewGroup = null;
    /**
     * Play state the user asked for. It can differ from mService.isPlaying(), and
     * togglePlaybackState flips this flag, not the service's state.
     */
    private boolean shouldPlaying = false;
    /**
     * Length reported by onDurationUpdate. A value of 0 or below means no known length: the seek
     * bar is pinned at 1000000000, and the seek bar, fast forward and rewind are disabled.
     */
    private int duration = 0;
    /**
     * Last position from onProgressUpdate or from a fast forward or rewind. It is the base for the
     * next skip.
     */
    private int currentTime = 0;
    /**
     * Step for fastForward and fastRewind, in the same unit as currentTime and duration.
     */
    private int skipTime = 60 * 1000;
    /**
     * While true, onProgressUpdate leaves the seek bar alone, so a position the user just chose is
     * not snapped back by an older progress report. seek sets it and progressUpdateLockRunnable
     * clears it.
     */
    private boolean progressUpdateLock = false;
    private Handler progressUpdateLockHandler = null;
    private Runnable progressUpdateLockRunnable = null;
    private ImageView coverView = null;
    private TextView tf_start_time = null;
    private TextView tf_end_time = null;
    private RelativeLayout buffering_indicator = null;
    /**
     * Listener count from the last server response. setListener adds one while this device is
     * playing.
     */
    private int listener = 0;
    private Timer listenerUpdateTimer = null;
    /** android-async-http 1.4.4 holds a response handler only weakly: the pending one is kept here. */
    private JsonHttpResponseHandler listenerHandler = null;
    /**
     * Kept by setUserVisibleHint. It gates progress display and user seeking, so a hidden page
     * neither updates its views nor seeks.
     */
    private boolean isVisibleToUser = true;
    private ImageButton btnFlattr;
    private ImageButton btnInfo;
    private Flattr flattr;
    private ImageButton btnFR;
    private ImageButton btnFF;
    private SeekBar seekBar;
    private TextView tvListener;

    /**
     * Stores the context directly on the new fragment and passes no argument bundle.
     */
    public static SherlockFragment newInstance(Context context) {
        PlayerFragment pageFragment = new PlayerFragment();
        pageFragment.context = context;
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App app = (App) getActivity().getApplication();
        flattr = app.getFlattr();

        // Binding is asynchronous: mService stays null until mConnection.onServiceConnected runs,
        // which then fills the views through syncUI.
        bindToService();

        rootViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_player, null);

        // The broadcast carries an int extra "stream", an index into the app's stream repository.
        // mMessageReceiver resolves it.
        App.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter("play_stream"));

        seekBar = (SeekBar) rootViewGroup.findViewById(R.id.time_slider);
        // Placeholder maximum until onDurationUpdate reports a real length.
        seekBar.setMax(1000000000);
        seekBar.setOnSeekBarChangeListener(this);

        tvListener = (TextView) rootViewGroup.findViewById(R.id.listener);
        // Blank until the first listener count arrives through getListener and setListener.
        tvListener.setText("");

        // These views are looked up anew for each view, so a recreated view is the one updated.
        tf_start_time = (TextView) rootViewGroup.findViewById(R.id.start_time);

        tf_end_time = (TextView) rootViewGroup.findViewById(R.id.end_time);

        buffering_indicator = (RelativeLayout) rootViewGroup.findViewById(R.id.buffering_indicator);

        // register play button
        ImageButton btnPlay = (ImageButton) rootViewGroup.findViewById(R.id.btnPlay);
        AppHelper.buttonPressedEffect(btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                togglePlaybackState();
            }
        });

        // sleep timer
        ImageButton btnTimer = (ImageButton) rootViewGroup.findViewById(R.id.btnTimer);
        // The tag is how onCreateContextMenu tells which menu to build, here the sleep timer
        // entries.
        btnTimer.setTag("timer");
        AppHelper.buttonPressedEffect(btnTimer);
        btnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Opens the registered context menu on a plain tap rather than needing a long
                // press.
                rootViewGroup.showContextMenuForChild(sender);
            }
        });
        registerForContextMenu(btnTimer);

        //flattr button
        btnFlattr = (ImageButton) rootViewGroup.findViewById(R.id.btnFlattr);
        AppHelper.buttonPressedEffect(btnFlattr);
        btnFlattr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                if (stream != null) {
                    // If flattr.click returns false and the stream has a non-empty flattr URL, the
                    // URL is opened with ACTION_VIEW instead. With no URL the tap has no visible
                    // effect.
                    boolean flattr_state = flattr.click(stream.getFlattrUser(), "Live Stream: " + stream.getName() + " " + stream.getTitle() + " by XENIM App", stream.getDescription(), "audio", stream.getUrl());
                    if (flattr_state) {
                        Toast.makeText(getActivity(), stream.getName() + " wurde erfolgreich geflattert.", Toast.LENGTH_LONG).show();
                    } else if (stream.getFlattr() != null && stream.getFlattr().length() > 0) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(stream.getFlattr()));
                        startActivity(i);
                    }
                }
            }
        });

        //More info
        btnInfo = (ImageButton) rootViewGroup.findViewById(R.id.btnInfo);
        AppHelper.buttonPressedEffect(btnInfo);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Reads the stream from the service rather than the stream field, and does nothing
                // until the service is bound and holds a stream.
                if (mService != null && mService.getMediaPlayer() != null && mService.getMediaPlayer().getStream() != null) {
                    Intent intent = new Intent(getActivity(), BrowserActivity.class);
                    intent.setData(Uri.parse(mService.getMediaPlayer().getStream().getDetailUrl()));
                    getActivity().startActivity(intent);
                }
            }
        });

        //btnFR
        btnFR = (ImageButton) rootViewGroup.findViewById(R.id.btnFR);
        AppHelper.buttonPressedEffect(btnFR);
        btnFR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                fastRewind();
            }
        });

        //btnFF
        btnFF = (ImageButton) rootViewGroup.findViewById(R.id.btnFF);
        AppHelper.buttonPressedEffect(btnFF);
        btnFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                fastForward();
            }
        });

        //export buttons
        ImageButton btnExport = (ImageButton) rootViewGroup.findViewById(R.id.btnExport);
        // The tag selects the export menu, which lists the stream's alternative URLs.
        btnExport.setTag("export");
        AppHelper.buttonPressedEffect(btnExport);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                rootViewGroup.showContextMenuForChild(sender);
            }
        });
        registerForContextMenu(btnExport);

        // One timer per fragment instance, cancelled in onDestroy. It fires at once and then every
        // 60 000 ms; getListener runs on the UI thread, whose looper its HTTP response handler needs.
        if (listenerUpdateTimer == null) {
            listenerUpdateTimer = new Timer();
            listenerUpdateTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                getListener();
                            }
                        });
                    }
                },
                0, /* delay */
                1000 * 60 /* period */
            );
        }

        if (progressUpdateLockRunnable == null) {
            // Created once. Its only job is to lift progressUpdateLock when seek's delayed post
            // fires.
            progressUpdateLockRunnable = new Runnable() {
                @Override
                public void run() {
                    progressUpdateLock = false;
                }
            };
        }
        if (progressUpdateLockHandler == null) {
            // The Handler is tied to the thread running onCreateView. The zero-delay post clears
            // the lock once at start-up.
            progressUpdateLockHandler = new Handler();
            progressUpdateLockHandler.postDelayed(progressUpdateLockRunnable, 0);
        }

        return rootViewGroup;
    }

    @Override
    public void onDestroyView() {
        // onCreateView registers the receiver and binds the service again for a new view.
        App.mBroadcaster.unregisterReceiver(mMessageReceiver);
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Assumes onCreateView has run, since the timer is created only there.
        listenerUpdateTimer.cancel();
        super.onDestroy();
    }

    /**
     * Binds MediaPlayer service to the activity
     */
    public void bindToService() {
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        // When the service is not running yet, it is started before binding, so it keeps running
        // after unbind until stopService is called.
        if (MediaPlayerServiceRunning()) {
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            getActivity().startService(intent);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean MediaPlayerServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Detects the service by scanning every running service for its fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("io.imake.xenim.app.services.MediaPlayerService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops current service
     */
    public void stopService() {
        if (mBound) {
            // The player is stopped while the binding is still valid, then the connection is
            // dropped and the started service is stopped.
            mService.stopMediaPlayer();
            getActivity().unbindService(mConnection);
            mBound = false;
        }
        Intent intent = new Intent(getActivity(), MediaPlayerService.class);
        getActivity().stopService(intent);
    }

    /**
     * Sets listener value to the UI. Counts one more listener while the player is playing.
     */
    public void setListener() {
        // Example: the server reports 4 and this device is playing, so the label shows 5.
        int i = listener;
        if (mService != null) {
            if (mService.isPlaying())
                i += 1;
        }
        final int j = i;
        // Posted to the UI thread because this is also reached from the HTTP response callback in
        // getListener.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvListener.setText(String.format("%s: %d", "Hörer", j));
            }
        });
    }

    private void getListener() {
        Log.i(TAG, "getListener");
        // No-op without a stream or for any category other than "live", so the minute timer costs
        // nothing for other streams.
        if (stream == null) return;
        if (!stream.getCategory().equals("live")) return;

        AsyncHttpClient client = new AsyncHttpClient();
        // Fills the url_listener resource template with the stream id using MessageFormat.
        String url = MessageFormat.format(AppHelper.url(R.string.url_listener), stream.getId());
        client.get(url, null, listenerHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonData) {
                try {
                    int i = jsonData.getInt("listener");
                    // The label is refreshed only when the count changes. Changes in this device's
                    // own play state are handled by togglePlay calling setListener.
                    if (i != listener) {
                        listener = i;
                        setListener();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /* context menu */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Export entries go in group 0 with ids 0, 1, 2… in keySet order. Their titles are the map
        // keys that onContextItemSelected looks up again.
        if (v.getTag().equals("export") && stream != null) {
            menu.setHeaderTitle("Streams");
            int i = 0;
            for (String key : stream.getStreams().keySet()) {
                menu.add(0, i, 0, key);
                i++;
            }
        }

        // Sleep timer entries go in group 1. Ids 0 to 5 map to minutes in onContextItemSelected.
        if (v.getTag().equals("timer")) {
            menu.setHeaderTitle("Sleep Timer");
            menu.add(1, 0, 0, "stoppen");
            menu.add(1, 1, 0, "15 Minuten");
            menu.add(1, 2, 0, "30 Minuten");
            menu.add(1, 3, 0, "1 Stunde");
            menu.add(1, 4, 0, "2 Stunden");
            menu.add(1, 5, 0, "4 Stunden");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen title is used as the key back into getStreams(), so the item id plays no part
        // for export entries.
        if (item.getGroupId() == 0) {
            String url = stream.getStreams().get(item.getTitle());
            if (url != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The external player is started as a new task, and the built-in player is stopped
                // first so two players are not heard at once.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse(url), "audio/*");
                stop(); //try to stop player if available
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Du hast keine App installiert, die Audio-Streams abspielen kann.", Toast.LENGTH_LONG).show();
                }
            }
        }

        if (item.getGroupId() == 1) {
            // Maps the item id to minutes: 0 cancels, 1→15, 2→30, 3→60, 4→120, 5→240. Any other id
            // stays at 0.
            int sleepInMinutes = 0;
            switch (item.getItemId()) {
                case 0:
                    sleepInMinutes = 0; //stop timer
                    break;
                case 1:
                    sleepInMinutes = 15;
                    break;
                case 2:
                    sleepInMinutes = 30;
                    break;
                case 3:
                    sleepInMinutes = 60;
                    break;
                case 4:
                    sleepInMinutes = 120;
                    break;
                case 5:
                    sleepInMinutes = 240;
                    break;
            }
            // Needs a bound service, since mService is used without a null check. The label is set
            // at once, and onSleepTimerUpdate refreshes it later.
            mService.initSleepTimer(sleepInMinutes);
            updateSleepTimer(sleepInMinutes);
        }
        
        return true;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "service connected");
            // We've bound to the service, cast the IBinder and get the service instance
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            PlayerFragment.this.mService = binder.getService();

            //register this class as client to the service
            PlayerFragment.this.mService.setClient(PlayerFragment.this);
            PlayerFragment.this.mBound = true;

            // Takes over a playback that is already running, so the next play-button tap pauses
            // instead of trying to start it again.
            if (PlayerFragment.this.mService.isPlaying())
                shouldPlaying = true;

            syncUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. mService keeps its last reference, so null checks on
            // mService still pass after a disconnect.
            PlayerFragment.this.mBound = false;
        }
    };

    private boolean mBound;
    private MediaPlayerService mService;

    public void togglePlaybackState() {
        shouldPlaying = !shouldPlaying;
        togglePlay(shouldPlaying);
    }

    public void play() {
        Log.i(TAG, "play");
        shouldPlaying = true;
        // Refreshes the listener count when playback starts, without waiting up to a minute for
        // the timer.
        getListener();
        togglePlay(shouldPlaying);
    }

    public void stop() {
        Log.i(TAG, "stop");
        // Acts only when playback was asked for, so repeated stop calls, as initStream makes,
        // leave the service alone.
        if (shouldPlaying == true) {
            shouldPlaying = false;
            togglePlay(shouldPlaying);
        }
    }

    public void fastForward() {
        Log.i(TAG, "fastForward");
        // Clamped to duration. Example: currentTime 100000 and duration 130000 give 160000, which
        // is not below 130000, so t is 130000.
        int t = (currentTime + skipTime < duration) ? currentTime + skipTime : duration;
        seek(t);

        // The seek bar is moved only for a known length. Otherwise its maximum is the 1000000000
        // placeholder.
        if (duration > 0) {
            seekBar.setProgress(t);
        }

        currentTime = t;
        tf_start_time.setText(AppHelper.formatTime(currentTime));
    }

    public void fastRewind() {
        Log.i(TAG, "fastRewind");
        // Clamped to zero. Example: currentTime 30000 gives -30000, so t is 0.
        int t = (currentTime - skipTime > 0) ? currentTime - skipTime : 0;
        seek(t);

        if (duration > 0) {
            seekBar.setProgress(t);
        }

        currentTime = t;
        tf_start_time.setText(AppHelper.formatTime(currentTime));
    }

    public void togglePlay(boolean state) {
        Log.i(TAG, "togglePlay: " + state);

        // The play button is looked up in the current root view on every call.
        ImageButton ib = (ImageButton) rootViewGroup.findViewById(R.id.btnPlay);
        if (state) {
            ib.setImageResource(R.drawable.pause_button);
            if (mService != null) {
                if (!mService.isPlaying()) {
                    // A stopped service needs the stream set up again through initStream, if one was
                    // chosen. A paused one just resumes.
                    if (mService.isStopped()) {
                        if (stream != null) {
                            initStream(stream);
                        }
                    } else {
                        mService.play();
                    }

                }
            }
        } else {
            ib.setImageResource(R.drawable.play_button);
            if (mService != null)
                if (mService.isPlaying())
                    mService.pause();
            // Pausing hides the buffering indicator, which could otherwise stay visible if no
            // onBufferingStopped arrives.
            showBuffering(false);
        }
        // Refreshes the listener label, whose +1 depends on whether the service is now playing.
        setListener();
    }

    /**
     * Switches wait container visibility
     *
     * @param value Show if set to true or invisible if set to false.
     */
    private void showBuffering(boolean value) {
        // INVISIBLE keeps the indicator's space in the layout, so nothing around it moves.
        if (value)
            buffering_indicator.setVisibility(View.VISIBLE);
        else
            buffering_indicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets UI elements to correct state
     */
    private void syncUI() {
        if (mService != null) { //service should be bound to the activity
            // The service's stream becomes the fragment's stream, so the screen always shows what
            // the service holds.
            stream = mService.getMediaPlayer().getStream();

            if (stream != null) { //player should be initialized already
                TextView title = (TextView) rootViewGroup.findViewById(R.id.title);
                title.setText(stream.getTitle());
                TextView description = (TextView) rootViewGroup.findViewById(R.id.description);
                description.setText(stream.getDescription());

                RelativeLayout rl = (RelativeLayout) rootViewGroup.findViewById(R.id.placeholder);
                // The placeholder shown before any stream is chosen is removed once a stream
                // exists.
                rl.setVisibility(View.GONE);

                //cover
                coverView = (ImageView) rootViewGroup.findViewById(R.id.cover);

                // When the cover finishes loading, the surrounding ReflectingLayout is invalidated
                // so it redraws with the new image.
                ImageLoader.getInstance().displayImage(stream.getCover(), coverView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ReflectingLayout reflectingLayout = (ReflectingLayout) rootViewGroup.findViewById(R.id.cover_cotainer);
                        reflectingLayout.invalidate();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

                ImageButton ib = (ImageButton) rootViewGroup.findViewById(R.id.btnPlay);
                if (mService.isPlaying())
                    ib.setImageResource(R.drawable.pause_button);
                else
                    ib.setImageResource(R.drawable.play_button);


                // The flattr button appears only when the stream has a non-empty flattr URL,
                // matching the fallback used by its click handler.
                if (stream.getFlattr() != null && stream.getFlattr().length() > 0) {
                    btnFlattr.setVisibility(View.VISIBLE);
                    btnFlattr.setEnabled(true);
                } else {
                    btnFlattr.setVisibility(View.GONE);
                    btnFlattr.setEnabled(false);
                }


                getListener();
            }

        }
    }

    /**
     * Play input stream
     *
     * @param stream to play
     * @return true
     */
    public boolean initStream(Stream stream) {
        Log.i(TAG, "initStream: " + stream.toString());
        // stop() sets shouldPlaying to false first. Play then resumes through the service's
        // onPlaybackStarted callback or a later tap.
        stop(); //stops the current player, if available

        // Clears the previous stream's position, length and listeners before the new one reports
        // its own.
        duration = 0;
        currentTime = 0;
        listener = 0;

        seekBar.setMax(1000000000);
        tf_end_time.setText("∞");

        //service
        mService.stopMediaPlayer();
        mService.initializePlayer(stream);

        // With auto-flattr on, every stream start sends the same flattr click the button sends.
        if (flattr.autoFlattrStreams()) {
            flattr.click(stream.getFlattrUser(), "Live Stream: " + stream.getName() + " " + stream.getTitle() + " by XENIM App", stream.getDescription(), "audio", stream.getUrl());
            FlurryAgent.logEvent("PlayerFragment.do_auto_flattr_stream");
        }

        syncUI();
        return true;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //what happens when receiving broadcast
            if (intent != null) {
                // getExtras() is used without a null check, so the broadcast must carry extras.
                int index = intent.getExtras().getInt("stream");

                stream = ((App) getActivity().getApplication()).getStreamRepository().getStream(index);
                if (stream != null) {
                    boolean state = initStream(stream);

                    AppTutorial.showTutorial(getActivity(), AppTutorial.TUTORIAL_TYPE.PLAYER);

                    // initStream returns true on every path, so the main view pager is always told
                    // to switch to the "player" page.
                    if (state) {
                        //update main view
                        Intent i = new Intent("set-main-viewpager");
                        i.putExtra("tag", "player");
                        App.mBroadcaster.sendBroadcast(i);
                    }
                } else {
                    Log.e(TAG, "BroadcastReceiver.onReceive(): stream not found for index " + index);
                }
            } else {
                Log.e(TAG, "BroadcastReceiver.onReceive(): no intent set.");
            }
        }
    };

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        Log.i(TAG, "setUserVisibleHint isVisibleToUser:" + visible);
        isVisibleToUser = visible;
    }

    @Override
    public void onInitializePlayerStart(String url) {

    }

    @Override
    public void onInitializePlayerSuccess() {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onDurationUpdate(int duration) {
        this.duration = duration;

        // A length of 0 or below is the no-length case: the seek bar keeps the placeholder
        // maximum.
        if (duration <= 0) {
            seekBar.setMax(1000000000);
        } else {
            seekBar.setMax(duration);
        }
    }

    @Override
    public void onProgressUpdate(int time) {
        currentTime = time;

        if (isVisibleToUser) {
            if (duration <= 0) {
                // With no known length the bar is shown full at the placeholder maximum.
                seekBar.setProgress(1000000000);
            } else if (time > 0 && progressUpdateLock == false) {
                seekBar.setProgress(currentTime);
            }

            // Control states and time labels are updated on the UI thread. With no known length
            // the end label shows "∞".
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (duration <= 0) {
                        seekBar.setEnabled(false);
                        AppHelper.enableIB(btnFR, false);
                        AppHelper.enableIB(btnFF, false);
                    } else {
                        seekBar.setEnabled(true);
                        AppHelper.enableIB(btnFR, true);
                        AppHelper.enableIB(btnFF, true);
                    }
                    tf_start_time.setText(AppHelper.formatTime(currentTime));
                    tf_end_time.setText((duration <= 0) ? "∞" : AppHelper.formatTime(duration));
                }
            });

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isVisibleToUser) {
            // Only user drags seek. Calls to setProgress from onProgressUpdate and the skip
            // buttons arrive with fromUser false and are ignored.
            if (fromUser) {
                if (duration > 0 && mService != null) {
                    seek(progress);
                    Log.i(TAG, "seek to: " + progress + " duration:" + duration);
                }
            }
        }
    }

    private void seek(int pos) {
        // A playing player seeks at once. Otherwise the position is stored on the service's stream
        // through savePlaybackPosition.
        if (mService.getMediaPlayer().isPlaying()) {
            mService.seekTo(pos);
        } else {
            Stream stream = mService.getMediaPlayer().getStream();
            if (stream != null) {
                stream.savePlaybackPosition(pos);
            }
        }
        // Restarts the five-second window on every seek, so quick repeated seeks keep the bar from
        // jumping back until 5000 ms after the last one.
        progressUpdateLock = true;
        progressUpdateLockHandler.removeCallbacks(progressUpdateLockRunnable);
        progressUpdateLockHandler.postDelayed(progressUpdateLockRunnable, 5000);
    }

    @Override
    public void onPlaybackStarted() {
        // play() sets shouldPlaying and refreshes the listener count. togglePlay then finds the
        // service already playing and only changes the icon.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        });
    }

    @Override
    public void onPlaybackStopped() {
        // Keeps shouldPlaying and the button in line when playback ends on the service side.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    @Override
    public void onBufferingStarted() {
        // Buffering callbacks only switch the indicator. They are posted to the UI thread because
        // they touch views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBuffering(true);
            }
        });
    }

    @Override
    public void onBufferingStopped() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBuffering(false);
            }
        });
    }

    private void updateSleepTimer(final int sleepInMinutes) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView sleeptime = (TextView) rootViewGroup.findViewById(R.id.sleeptime);
                // A value below 1 hides the label, which is what choosing "stoppen" with 0 does.
                if (sleepInMinutes < 1) {
                    sleeptime.setVisibility(View.GONE);
                } else {
                    sleeptime.setVisibility(View.VISIBLE);
                    // Passes the value times 1000 to AppHelper.formatTime. Example: 15 becomes
                    // 15000.
                    sleeptime.setText(AppHelper.formatTime(sleepInMinutes * 1000));
                }
            }
        });
    }

    @Override
    public void onSleepTimerUpdate(int remainingTime) {
        // The service's remaining time goes through the same label logic as a value picked from
        // the menu.
        updateSleepTimer(remainingTime);
    }
}
