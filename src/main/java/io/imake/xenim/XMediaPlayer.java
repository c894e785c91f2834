/*
 * Wraps MediaPlayer so that each lifecycle call also records a state value, which isPaused,
 * isStarted and isStopped report, alongside an interrupted flag that start clears. The Stream
 * constructor sets the data source, so prepareAsync and start can follow directly; the no-argument
 * constructor needs setDataSource first.
 */
package io.imake.xenim;

import android.media.MediaPlayer;
import android.util.Log;

import io.imake.xenim.app.models.Stream;

import java.util.Iterator;

/**
 * A MediaPlayer that holds its Stream, takes its data source from the stream's first format and
 * keeps track of its own state, so that it can be asked about it also after release.
 */
public class XMediaPlayer extends MediaPlayer {

    private static final String TAG = "xenim_XMediaPlayer";

    private enum State {
        IDLE, PREPARING, STARTED, PAUSED, STOPPED, RELEASED
    }

    private Stream stream = null;
    private State state = State.IDLE;
    private boolean interrupted = false;

    public XMediaPlayer() {
        super();
    }

    public XMediaPlayer(Stream stream) {
        super();
        this.stream = stream;
        // Only the first URL that the map's iteration yields is used. With an empty map, or a
        // failing setDataSource, the player stays without a source and the error is only logged.
        Iterator<String> urls = stream.getStreams().values().iterator();
        if (urls.hasNext()) {
            try {
                setDataSource(urls.next());
            } catch (Exception e) {
                Log.e(TAG, "setDataSource: " + e);
            }
        }
    }

    public Stream getStream() {
        return stream;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        // Set before the call, so the state already reads PREPARING when preparation begins.
        state = State.PREPARING;
        super.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        // Recorded only after super returns, so a throwing start leaves the old state. A
        // successful start also clears the interrupted flag.
        super.start();
        state = State.STARTED;
        interrupted = false;
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void stop() throws IllegalStateException {
        state = State.STOPPED;
        super.stop();
    }

    @Override
    public void reset() {
        // RELEASED is final: a reset after release keeps it, so isPlaying keeps skipping the
        // native player.
        if (state != State.RELEASED) {
            state = State.IDLE;
        }
        super.reset();
    }

    @Override
    public void release() {
        state = State.RELEASED;
        super.release();
    }

    @Override
    public boolean isPlaying() {
        // Once the player is released, this answers false without calling into the native player.
        return state != State.RELEASED && super.isPlaying();
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStarted() {
        return state == State.STARTED;
    }

    /** True while the player has nothing to resume: not yet prepared, stopped or released. */
    public boolean isStopped() {
        return state == State.IDLE || state == State.STOPPED || state == State.RELEASED;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public boolean wasInterrupted() {
        return interrupted;
    }
}
