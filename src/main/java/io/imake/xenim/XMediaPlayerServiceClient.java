package io.imake.xenim;

/**
 * What MediaPlayerService reports to its one client. Progress, duration and sleep updates may arrive
 * off the UI thread.
 */
public interface XMediaPlayerServiceClient {

    void onInitializePlayerStart(String message);

    void onInitializePlayerSuccess();

    void onError();

    void onDurationUpdate(int duration);

    void onProgressUpdate(int time);

    void onPlaybackStarted();

    void onPlaybackStopped();

    void onBufferingStarted();

    void onBufferingStopped();

    void onSleepTimerUpdate(int remainingMinutes);
}
