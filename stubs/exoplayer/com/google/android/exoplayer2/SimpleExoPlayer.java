// Stand-in for ExoPlayer 2.8's player: nothing is loaded or rendered. It reports its states to the listeners later,
// on the main looper, as a device does, and its position runs with the clock while it is ready and playing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long position;
    private long playingSince = -1;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        report(STATE_BUFFERING);
        report(STATE_READY);
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        advance();
        this.playWhenReady = playWhenReady;
        advance();
        handler.post(() -> report());
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        advance();
        position = positionMs;
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? position : position + SystemClock.elapsedRealtime() - playingSince;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    /**
     * Always 0 here, where ExoPlayer gives C.TIME_UNSET while the duration is unknown.
     */
    public long getDuration() {
        return 0;
    }

    /**
     * Always null here; ExoPlayer gives the playing video format once one is selected.
     */
    public Format getVideoFormat() {
        return null;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        advance();
        playbackState = STATE_IDLE;
        advance();
    }

    private void report(int state) {
        handler.post(() -> {
            advance();
            playbackState = state;
            advance();
            report();
        });
    }

    private void report() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void advance() {
        position = getCurrentPosition();
        playingSince = playbackState == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
    }
}
