/*
 * Reports playback figures to the platform. After startTrackPing a timer thread sends a GET to the
 * environment's /api/track at once and then every 10 seconds, with the config's ids and the
 * player's session, format, waiting count, bandwidth and position as query parameters. The waiting
 * count is cleared after each ping is built, so each ping carries the waits since the previous
 * one. Startup is fixed by the first setCanPlayDate call as milliseconds since this tracker was
 * created. Request errors are caught, so a failed request does not end the timer.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MediastreamPlayerTracker {
    private static final String TAG = "MediastreamPlayerTracker";
    private static final int PING_INTERVAL = 10000;
    private final MediastreamPlatformPlayer player;
    private final MediastreamPlayerConfig config;
    /**
     * Reference point for the startup figure.
     */
    private final long createdDate = new Date().getTime();
    /**
     * Stays -1 until setCanPlayDate runs and is sent as it stands, so early pings carry
     * startup=-1.
     */
    private long startup = -1;
    private Timer pingTimer;

    public MediastreamPlayerTracker(MediastreamPlatformPlayer player, MediastreamPlayerConfig config) {
        this.player = player;
        this.config = config;
    }

    /**
     * Only the first call counts: created at 1000 ms and called with 3500 ms, startup becomes
     * 2500.
     */
    public void setCanPlayDate(Date date) {
        if (startup < 0) {
            startup = date.getTime() - createdDate;
        }
    }

    /**
     * Replaces the field only; a timer started earlier keeps running unless stopTrackPing ran
     * first.
     */
    public synchronized void startTrackPing() {
        pingTimer = new Timer();
        pingTimer.schedule(new PingTask(), 0, PING_INTERVAL);
    }

    /**
     * Does nothing when no timer is running, so a repeated call is harmless.
     */
    public synchronized void stopTrackPing() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Runs on the Timer's own thread, not on the main thread.
     */
    private class PingTask extends TimerTask {
        public void run() {
            Uri.Builder builder = Uri.parse(config.environment.toString() + "/api/track").buildUpon();
            appendIfSet(builder, "id", config.id);
            appendIfSet(builder, "type", config.type);
            appendIfSet(builder, "account", config.accountID);
            appendIfSet(builder, "customer", config.customerID);
            appendIfSet(builder, "referer", config.referer);
            appendIfSet(builder, "custom", config.analyticsCustom);
            // Height and bitrate stay 0 when the player cannot report them yet.
            int height = 0;
            int bitrate = 0;

            try {
                height = player.getHeight();
                bitrate = player.getBitrate();
            } catch (Exception e) {
                //no video format yet
            }

            String url = builder
                    .appendQueryParameter("uid", player.getUniqueID())
                    .appendQueryParameter("sid", player.getSessionID())
                    .appendQueryParameter("host", player.getHostname())
                    .appendQueryParameter("waiting", String.valueOf(player.getWaitingCount()))
                    .appendQueryParameter("height", String.valueOf(height))
                    .appendQueryParameter("bitrate", String.valueOf(bitrate))
                    .appendQueryParameter("bandwidth", String.valueOf(player.getBandwidth()))
                    .appendQueryParameter("duration", String.valueOf(player.getDuration()))
                    .appendQueryParameter("position", String.valueOf(player.getCurrentPosition()))
                    .appendQueryParameter("startup", String.valueOf(startup))
                    .build().toString();
            // Cleared after the URL is built, so waits from now on go into the next ping.
            player.clearWaitingCount();

            if (config.debug) {
                Log.d(TAG, url);
            }

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                // Asking for the response code is what sends the request; the body is never read.
                urlConnection.getResponseCode();
            } catch (Exception e) {
                //suppress exception
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * A null value leaves the parameter out of the URL altogether.
     */
    private static void appendIfSet(Uri.Builder builder, String key, Object value) {
        if (value != null) {
            builder.appendQueryParameter(key, value.toString());
        }
    }
}
