/*
 * Plays a Stream in a bound service and reports each state change to an XMediaPlayerServiceClient.
 * A client binds through MediaPlayerBinder and calls setClient, which also registers a call-state
 * listener once. It then calls initializePlayer, which releases any earlier player and prepares a
 * new one asynchronously. onPrepared starts foreground playback with a notification and three
 * repeating timers: a one-second buffering check, a one-minute ping and a one-second progress
 * poll. Pausing, stopping and completion leave the foreground and cancel those timers, and the
 * playback position is saved on the stream so a later start can seek back to it.
 */
package io.imake.xenim.app.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import io.imake.xenim.AppHelper;
import io.imake.xenim.Config;
import io.imake.xenim.DeviceInfo;
import io.imake.xenim.R;
import io.imake.xenim.XMediaPlayer;
import io.imake.xenim.XMediaPlayerServiceClient;
import io.imake.xenim.app.activities.MainActivity;
import io.imake.xenim.app.models.Stream;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service implements OnBufferingUpdateListener, OnCompletionListener, OnInfoListener,
        OnPreparedListener, OnErrorListener{

    private static final String TAG = "xenim_MediaPlayerService";
    /**
     * Set by setClient. Most callbacks use it without a null check, so it must be set before
     * initializePlayer or any playback.
     */
    private XMediaPlayerServiceClient mClient;
    /**
     * A player without a stream until initializePlayer replaces it.
     */
    private XMediaPlayer mMediaPlayer = new XMediaPlayer();
    private final Binder mBinder = new MediaPlayerBinder();
    /**
     * Each Timer runs its tasks on its own background thread, so client callbacks made from timer
     * tasks arrive off the main thread.
     */
    private Timer pingTimer = null;
    private Timer progressTimer = null;
    private Timer sleepTimer = null;
    private Timer preloadTimer = null;
    /**
     * Minutes left on the sleep countdown, decreased by one each tick.
     */
    private int sleepInMinutes = 0;
    /**
     * Last duration and position sent to the client, so updates go out only when a value changes.
     */
    private int duration = 0;
    private int currentTime = 0;
    private WifiLock wifiLock = null;
    /**
     * Keeps init from registering a second call-state listener when setClient is called again.
     */
    private boolean initialised = false;
    private PhoneStateListener phoneStateListener = null;

    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.onStartSession(this, Config.FLURRY_API_KEY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the player, then cancels the buffering check and the sleep countdown. It then
        // unregisters the call listener and releases the wifi lock.
        stopMediaPlayer();
        stopPreloadTimer();
        // Zero cancels the countdown without arming a new one.
        initSleepTimer(0);
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if(wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        FlurryAgent.onEndSession(this);
    }

    public void init() {
        if (!initialised) {
            initialised = true;
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Log.i(TAG, "onCallStateChanged:" + state);
                    FlurryAgent.logEvent("MediaPlayerService.onCallStateChanged_" + state);
                    // Marks the player as interrupted, so that only playback paused by a call is
                    // resumed when the call ends. The player is kept, so that it can resume.
                    if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.setInterrupted(true);
                            pauseMediaPlayer();
                            mClient.onPlaybackStopped();
                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (mMediaPlayer.isPaused() && mMediaPlayer.wasInterrupted()) {
                            // Resumes one second after the call ends, through play, which starts
                            // the kept paused player.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    play();
                                }
                            }, 1000);
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    public XMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void initializePlayer(Stream stream) {
        duration = 0;
        currentTime = 0;

        // Saves the position of the current stream and stops it if it is playing, before the old
        // player is released.
        pause();
        mClient.onBufferingStarted();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mClient.onInitializePlayerStart("Connecting...");

        mMediaPlayer = new XMediaPlayer(stream);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running for playback while the screen is off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);

        try {
            // Returns at once, and playback starts only in onPrepared. An exception here is
            // printed and not passed to the client.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //make sure wifi is kept active
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "xenim");
        // The lock is released when the next player replaces it, or in onDestroy.
        wifiLock.acquire();

        FlurryAgent.logEvent("MediaPlayerService.initializePlayer");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.e(TAG, "what:" + what + " extra:" + extra);
        // Puts the player back to idle. Returning true marks the error as handled, so MediaPlayer
        // does not follow it with onCompletion.
        mMediaPlayer.reset();
        mClient.onError();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra){
        // False leaves every info event unhandled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        mClient.onInitializePlayerSuccess();

        //start playback
        startMediaPlayer();
        mClient.onPlaybackStarted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated if the system kills it.
        return START_NOT_STICKY;
    }

    public void pauseMediaPlayer() {
        Log.d("MediaPlayerService", "pauseMediaPlayer() called");
        // The position is saved before pausing so that a later start can restore it.
        mMediaPlayer.getStream().savePlaybackPosition(mMediaPlayer.getCurrentPosition());
        mMediaPlayer.pause();
        // Leaving the foreground also removes the playback notification, because the argument is
        // true.
        stopForeground(true);
        stopPing();
        stopProgressTimer();
        FlurryAgent.logEvent("MediaPlayerService.pauseMediaPlayer");
    }

    public void setClient(XMediaPlayerServiceClient client) {
        // The client is replaced on every call, while the listener is registered only on the
        // first.
        init();
        mClient = client;
    }

    public void startMediaPlayer() {
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        CharSequence contentTitle = mMediaPlayer.getStream().getName();
        CharSequence contentText = mMediaPlayer.getStream().getTitle();

        Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.app_notification_icon)
                .setTicker(contentTitle).setContentTitle(contentTitle).setContentText(contentText)
                .setContentIntent(pendingIntent).build();
        // Notification id 1. Running in the foreground keeps the service alive during playback.
        startForeground(1, notification);

        Log.d("MediaPlayerService", "startMediaPlayer() called");
        mMediaPlayer.start();

        //reset preload timer
        startPreloadTimer();
        //initialize ping
        initPing();
        //initialize progress timer
        initProgressTimer();
    }

    public void seekTo(int progress) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(progress);
        }
    }

    /**
     * Starts the paused player again, with its notification and timers, without preparing again.
     */
    public void play() {
        if (mMediaPlayer != null) {
            startMediaPlayer();
            mClient.onPlaybackStarted();
            FlurryAgent.logEvent("MediaPlayerService.play");
        }
    }

    public void pause() {
        // Unlike pauseMediaPlayer, this path stops, resets and releases the player through
        // stopMediaPlayer rather than leaving it paused.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.getStream().savePlaybackPosition(mMediaPlayer.getCurrentPosition());
            stopMediaPlayer();
            mClient.onPlaybackStopped();
        }
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isStarted();
        }
        return false;
    }

    public boolean isStopped() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isStopped();
        }
        // With no player at all, the service counts as stopped.
        return true;
    }

    public void stopMediaPlayer() {
        stopForeground(true);
        // Exceptions from stop, reset or release are ignored, so the timers below are stopped
        // whatever state the player is in.
        try {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        } catch (Exception e) {
        }
        stopPing();
        stopProgressTimer();
    }

    public void resetMediaPlayer() {
        duration = 0;
        currentTime = 0;
        stopForeground(true);
        // Reset keeps the player object, where stopMediaPlayer releases it.
        mMediaPlayer.reset();
        stopPing();
        stopProgressTimer();
    }

    public void initProgressTimer() {
        // Cancels any running poll first, so only one timer reports progress.
        stopProgressTimer();
        progressTimer = new Timer();
        // Runs at once and then every 1000 ms while playing. If the position moved from 60000 to
        // 61000, onProgressUpdate(61000) is sent, and unchanged values send nothing.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        int d = mMediaPlayer.getDuration();
                        if (d != duration) {
                            duration = d;
                            mClient.onDurationUpdate(duration);
                        }
                        int c = mMediaPlayer.getCurrentPosition();
                        if (c != currentTime) {
                            currentTime = c;
                            mClient.onProgressUpdate(currentTime);
                        }
                    }
                } catch (Exception e) {
                    // A failing tick is printed and the next tick still runs.
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    public void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void initPing() {
        // Builds the URL once per call from the ping template, the device id and the current
        // stream's id.
        final String url = MessageFormat.format(AppHelper.url(R.string.url_ping), DeviceInfo.getUDID(), mMediaPlayer.getStream().getId());
        stopPing();
        pingTimer = new Timer();
        // Sends a GET at once and then every 60000 ms while playing, and the response is ignored.
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mMediaPlayer.isPlaying()) {
                    AsyncHttpClient client = new AsyncHttpClient();
                    // A plain handler: a JSON handler made on this looper-less thread crashes it.
                    client.get(url, new AsyncHttpResponseHandler());
                }
            }

        }, 0, 60000);
    }

    public void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Arming again replaces any running countdown. Zero or a negative value only cancels it.
     */
    public void initSleepTimer(int minutes) {
        this.sleepInMinutes = minutes;
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        if (minutes > 0) {
            sleepTimer = new Timer();
            sleepTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    processSleepTimer();
                }

            }, 0, 60000);
        }
    }

    /**
     * Trace for initSleepTimer(2): the tick at arming reports 2 and leaves 1, the tick at one
     * minute reports 1 and leaves 0, and the tick at two minutes finds 0, pauses, cancels the
     * timer and reports 0.
     */
    private void processSleepTimer() {
        if (sleepInMinutes < 1) {
            pause();
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }
        }
        mClient.onSleepTimerUpdate(sleepInMinutes);
        sleepInMinutes--;
    }

    private void startPreloadTimer() {
        if(preloadTimer != null) {
            preloadTimer.cancel();
            preloadTimer = null;
        }
        preloadTimer = new Timer();
        // Polls every second until checkLoadingState sees data and cancels it.
        preloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkLoadingState();
            }
        }, 0, 1000);
    }

    private void stopPreloadTimer() {
        if(preloadTimer != null) {
            preloadTimer.cancel();
            preloadTimer = null;
        }
    }

    private void checkLoadingState() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // A positive duration or position means data has arrived, and because the timer is
            // cancelled here, buffering stopped is reported once.
            if(mMediaPlayer.getDuration() > 0 || mMediaPlayer.getCurrentPosition() > 0) {
                stopPreloadTimer();
                mClient.onBufferingStopped();
            }
            // The saved position is restored only when a duration is known. If only the position
            // advanced, the timer is already cancelled and no seek happens.
            if(mMediaPlayer.getDuration() > 0) {
                stopPreloadTimer();
                Stream stream = mMediaPlayer.getStream();
                if(stream.canResume()) {
                    mMediaPlayer.seekTo(stream.getPlaybackPosition());
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopMediaPlayer();
        // Clears the saved position to 0 after the stream finishes.
        mMediaPlayer.getStream().savePlaybackPosition(0);
        mClient.onPlaybackStopped();
        FlurryAgent.logEvent("MediaPlayerService.onCompletion");
    }

    /**
     * Hands the service instance to clients bound from the same process.
     */
    public class MediaPlayerBinder extends Binder {

        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }

    }

}
