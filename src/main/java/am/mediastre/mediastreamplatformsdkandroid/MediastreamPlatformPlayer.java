/*
 * Plays one media item with ExoPlayer. setup first fetches the item's JSON description, then reads
 * the resulting playlist to find the content hostname, waiting on each AsyncTask in turn. It then
 * picks a media source by content type, optionally wraps it with IMA ads, and prepares the player.
 * A listener on playback state drives the tracker's ping timer and a one-shot rebuffering timer.
 * Cookies go through a persistent store installed as the process-wide CookieHandler. reset and
 * release stop pinging and free the player.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MediastreamPlatformPlayer {
    /**
     * Static and overwritten by every setup with the environment's base URL, so all instances and
     * their inner tasks build request URLs from the most recent setup.
     */
    private static String EMBED_HOST = "";
    private CookieStore cookieStore;
    private String hostname;
    private String sessionId;
    private Uri adUrl;
    private boolean autoPlay;
    /**
     * Incremented by WaitingTask when a buffering period outlasts REBUFFERING_LIMIT; only setup
     * and clearWaitingCount set it back to zero.
     */
    private int waitingCount;
    /**
     * Null whenever no rebuffering wait is pending; both stopWaitingTimer and WaitingTask itself
     * clear it.
     */
    private Timer waitingTimer;
    private Context context;

    private MediastreamPlayerTracker tracker;
    private SimpleExoPlayer player;

    private DataSource.Factory mediaDataSourceFactory;
    private DataSource.Factory manifestDataSourceFactory;
    private DefaultBandwidthMeter bandwidthMeter;
    private ImaAdsLoader adsLoader;
    /**
     * Saved by reset and used as the seek target by the next setup; zero on the first setup.
     */
    private long contentPosition;

    /**
     * CookieHandler.setDefault makes every HttpURLConnection in the process, including the tasks
     * below, keep cookies in the persistent store; ACCEPT_ORIGINAL_SERVER only accepts cookies
     * from the host that sets them.
     */
    public MediastreamPlatformPlayer(Activity activity){
        cookieStore = new MediastreamPersistentCookieStore(activity);
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Must run before getHeight, getBitrate and getUniqueID, which use player or context without a
     * guard.
     */
    public void setup(Context context, MediastreamPlayerConfig config, final MediastreamPlayerView view) {
        this.context = context;
        EMBED_HOST = config.environment.toString();
        // Fallback config whose url is built from embed host, type, id and format; it is kept if
        // the info task's result cannot be obtained.
        MediastreamPlayerInternalConfig internalConfig = new MediastreamPlayerInternalConfig(config.id, config.type, config.videoFormat);

        try {
            // execute().get() waits for the background request, so setup blocks its calling thread
            // until the JSON fetch finishes; any exception here is dropped and the previous config
            // is kept.
            internalConfig = new GetMediaInfoTask().execute(config).get();

            if (internalConfig.error != null) throw internalConfig.error;
        } catch (Exception e) {
        }

        try {
            // Downloads the media URL (with query string) and takes the host of the first playlist
            // line that parses as an absolute URI; errors are dropped just as above.
            internalConfig = new GetMediaHostnameTask().execute(internalConfig).get();

            if (internalConfig.error != null) throw internalConfig.error;
        } catch (Exception e) {
        }

        // When no host is found, any hostname from an earlier setup is kept.
        if (internalConfig.hostname != null) {
            this.hostname = internalConfig.hostname;
        }

        // autoPlay is only ever set to true, so once one setup enables it later setups on this
        // instance keep it.
        if (config.autoplay) {
            autoPlay = true;
        }

        // The manifest factory has no bandwidth meter, so only media loads feed the estimate that
        // adaptive track selection and getBandwidth read.
        manifestDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediastream-sdk-android"));
        bandwidthMeter = new DefaultBandwidthMeter();
        mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediastream-sdk-android"), bandwidthMeter);
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        view.setUseController(config.showControls);
        view.setPlayer(player);

        // buildMediaSource reads both factories, so they must be assigned first; an unsupported
        // content type throws IllegalStateException out of setup.
        MediaSource contentMediaSource = buildMediaSource(Uri.parse(internalConfig.url));

        if (internalConfig.adUrl != null) {
            // Comes either from config.adURL or from the server's ad map plus the ad query string.
            adUrl = Uri.parse(internalConfig.adUrl);

            adsLoader = new ImaAdsLoader(context, adUrl);

            // These new instances replace the fields; the content source already built keeps the
            // earlier ones, while ad sources created later through buildMediaSource use these.
            manifestDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediastream-sdk-android"));
            mediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediastream-sdk-android"), bandwidthMeter);
            // Ads are drawn in the view's overlay frame; the null handler and listener mean no ad
            // events are reported back here.
            AdsMediaSource mediaSourceWithAds = new AdsMediaSource(
                    contentMediaSource,
                    new AdsMediaSource.MediaSourceFactory() {
                        @Override
                        public MediaSource createMediaSource(Uri uri) {
                            return buildMediaSource(uri);
                        }

                        @Override
                        public int[] getSupportedTypes() {
                            // Ad media is limited to DASH, HLS and progressive files, although
                            // buildMediaSource also handles SmoothStreaming.
                            return new int[]{C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER};
                        }
                    }, adsLoader,
                    view.getOverlayFrameLayout(),
                    null, null);

            // Seeking before prepare resumes at the position reset saved; on a first setup this is
            // zero.
            player.seekTo(contentPosition);
            player.prepare(mediaSourceWithAds);
            player.setPlayWhenReady(autoPlay);
        } else {
            player.seekTo(contentPosition);
            player.prepare(contentMediaSource);
            player.setPlayWhenReady(autoPlay);
        }

        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Playback end stops pinging and discards a pending rebuffering wait.
                if (playbackState == Player.STATE_ENDED) {
                    tracker.stopTrackPing();

                    stopWaitingTimer();
                } else if (playbackState == Player.STATE_READY) {
                    // The can-play date is refreshed on every transition to READY, including after
                    // each rebuffer.
                    tracker.setCanPlayDate(new Date());

                    // While playing or autoplaying, each READY restarts pinging by stopping and
                    // starting it; a paused READY only stops it.
                    if (player.getPlayWhenReady() || autoPlay) {
                        stopWaitingTimer();
                        tracker.stopTrackPing();
                        tracker.startTrackPing();
                    } else {
                        stopWaitingTimer();
                        tracker.stopTrackPing();
                    }

                } else if (playbackState == Player.STATE_BUFFERING) {
                    // A timer is armed only when none is pending and the count is zero, so the
                    // count goes from 0 to 1 and stays there until clearWaitingCount. Example:
                    // buffering lasting 5 s fires the task at 3 s and the count becomes 1.
                    // Buffering lasting 2 s ends in READY, which cancels the timer, so nothing is
                    // counted.
                    if (waitingTimer == null && waitingCount == 0) {
                        waitingTimer = new Timer();
                        waitingTimer.schedule(new WaitingTask(), REBUFFERING_LIMIT);
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors end tracking the same way playback end does.
                stopWaitingTimer();
                tracker.stopTrackPing();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // The count is reset here, after the listener is registered.
        waitingCount = 0;
        // Also waits synchronously, so setup returns only after the session request completes.
        getSessionIDForFirstTime();

        // The tracker is created last and receives this player and the caller's config.
        tracker = new MediastreamPlayerTracker(this, config);
    }

    /**
     * Result carrier passed from one task to the next; only the hostname task ever sets error.
     */
    private class MediastreamPlayerInternalConfig {
        public String url;
        public boolean showTitle;
        public String title;
        public String posterUrl;
        public boolean autoplay;
        public String hostname;
        public String adUrl;
        public Exception error;

        public MediastreamPlayerInternalConfig(String id, MediastreamPlayerConfig.VideoTypes type, MediastreamPlayerConfig.VideoFormat videoFormat) {
            this.showTitle = false;
            this.autoplay = true;

            // Example: VOD, default format and id abc give EMBED_HOST + "/video/abc.hls".
            this.url = EMBED_HOST + "/" + type.toString() + "/" + id + "." + videoFormat.toString();
        }
    }

    /**
     * Fetches the item's JSON and fills url, title, poster and ad URL. On any failure it still
     * returns a config holding whatever fields were set before the exception.
     */
    private class GetMediaInfoTask extends AsyncTask<MediastreamPlayerConfig, Void, MediastreamPlayerInternalConfig> {
        protected MediastreamPlayerInternalConfig doInBackground(MediastreamPlayerConfig... configs) {
            MediastreamPlayerConfig config = configs[0];
            MediastreamPlayerInternalConfig internalConfig = new MediastreamPlayerInternalConfig(config.id, config.type, config.videoFormat);
            HttpURLConnection urlConnection = null;
            InputStream inStream = null;
            // The info endpoint uses "live-stream" for live items, while the fallback media URL
            // uses VideoTypes.LIVE's own "live-stream-playlist".
            String type = "video";

            if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
                type = "live-stream";
            }

            // Example: VOD id abc requests EMBED_HOST + "/video/abc.json".
            String mediaInfoUrl = EMBED_HOST + "/" + type + "/" + config.id + ".json";
            try {
                URL url = new URL(mediaInfoUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String response = "";
                String temp;

                // readLine strips line breaks, and the JSON is parsed from the joined text.
                while ((temp = bReader.readLine()) != null) {
                    response += temp;
                }

                JSONObject mediaInfo = (JSONObject) new JSONTokener(response).nextValue();
                JSONObject src = mediaInfo.getJSONObject("src");

                //Config data
                internalConfig.url = src.getString(config.videoFormat.toString());

                // Each getter throws on a missing key, which skips every later assignment; url may
                // then be the server's value while title and the ad URL stay unset.
                internalConfig.showTitle = mediaInfo.getBoolean("show_title");
                internalConfig.title = mediaInfo.getString("title");
                internalConfig.posterUrl = mediaInfo.getString("poster");
                internalConfig.autoplay = config.autoplay;

                //get Ad Url
                if (config.hasAds()) {
                    // A caller-supplied ad URL wins over the server's ad map and gets no ad query
                    // string appended.
                    internalConfig.adUrl = config.adURL;
                } else {
                    // getJSONObject throws when there is no "ads" object, leaving adUrl null so
                    // playback proceeds without ads.
                    JSONObject ads = mediaInfo.getJSONObject("ads");

                    if (ads.has("map")) {
                        String adMap = ads.getString("map");
                        // Example: map M with one attribute (lang, es) gives M +
                        // "?mobile=true&lang=es".
                        internalConfig.adUrl = adMap + config.getAdQueryString();
                    }
                }
            } catch (Exception e) {

                //contain exception
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        //suppress exception
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Runs even after a failed fetch, so the fallback URL also gets the query, e.g.
            // ".../abc.hls" + "?sdk=true&dnt=true".
            internalConfig.url += config.getMediaQueryString();

            return internalConfig;
        }
    }

    /**
     * Reads the media playlist line by line to derive a hostname, recording connection failures in
     * error.
     */
    private class GetMediaHostnameTask extends AsyncTask<MediastreamPlayerInternalConfig, Void, MediastreamPlayerInternalConfig> {
        protected MediastreamPlayerInternalConfig doInBackground(MediastreamPlayerInternalConfig... internalConfigs) {
            MediastreamPlayerInternalConfig internalConfig = internalConfigs[0];
            HttpURLConnection urlConnection = null;
            InputStream inStream = null;

            try {
                URL url = new URL(internalConfig.url);
                urlConnection = (HttpURLConnection) url.openConnection();

                // A non-200 response leaves both hostname and error null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = "";
                    boolean shouldContinue = true;

                    // Lines without a host, such as "#EXTM3U" or relative segment paths, throw in
                    // getHostname and are skipped; the loop stops at the first success.
                    while (shouldContinue && (line = bReader.readLine()) != null) {
                        try {
                            internalConfig.hostname = getHostname(line);
                            shouldContinue = false;
                        } catch (Exception e) {
                            //suppress exception
                        }
                    }
                }
            } catch (Exception e) {
                // setup rethrows this into its own catch, where it is ignored.
                internalConfig.error = e;
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        //suppress exception
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return internalConfig;
        }

        private String getHostname(String url) throws URISyntaxException {
            URI uri = new URI(url);
            String host = uri.getHost();

            return host.startsWith("www.") ? host.substring(4) : host;
        }
    }

    /**
     * Blocks until the session task finishes; on failure sessionId keeps its previous value.
     */
    private void getSessionIDForFirstTime() {
        try {
            this.sessionId = new GetSessionIdTask().execute().get();
        } catch (Exception e) {
            //suppress exception
        }
    }

    private class GetSessionIdTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... command) {
            HttpURLConnection urlConnection = null;
            InputStream inStream = null;
            // A random UUID is the fallback session ID if the request fails or the status is not
            // "ok".
            String mdstrmsid = UUID.randomUUID().toString();
            String apiSessionUrl = EMBED_HOST + "/api/session";

            try {
                URL url = new URL(apiSessionUrl);
                urlConnection = (HttpURLConnection) url.openConnection();

                List<HttpCookie> cookies = cookieStore.getCookies();
                // Stored cookies are sent explicitly, joined with ";" in the order the store
                // returns them.
                urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                urlConnection.connect();

                BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String response = "";
                String temp;

                while ((temp = bReader.readLine()) != null) {
                    response += temp;
                }

                JSONObject sessionInfo = (JSONObject) new JSONTokener(response).nextValue();

                String status = sessionInfo.getString("status");

                // Only a status of exactly "ok" replaces the UUID with the server's MDSTRMSID.
                if (status.equals("ok")) {
                    JSONObject data = sessionInfo.getJSONObject("data");
                    mdstrmsid = data.getString("MDSTRMSID");
                }

            } catch (Exception e) {

                //contain exception
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        //suppress exception
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return mdstrmsid;
        }
    }

    /**
     * inferContentType looks at the URI path's extension, so a query string does not affect it:
     * "abc.mpd?sdk=true" is DASH, ".m3u8" is HLS, and anything unrecognised, such as ".mp4",
     * becomes a progressive extractor source.
     */
    public MediaSource buildMediaSource(Uri uri) {
        int type = Util.inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        manifestDataSourceFactory).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    public String getUniqueID() {
        // Uses the context and host stored by setup.
        return MediastreamInstallation.id(context, EMBED_HOST);
    }

    public String getSessionID() {
        return sessionId;
    }

    public void clearWaitingCount() {
        this.waitingCount = 0;
    }

    public int getWaitingCount() {
        return waitingCount;
    }

    public int getHeight() {
        // Needs a prepared player with a selected video format.
        return this.player.getVideoFormat().height;
    }

    public int getBitrate() {
        return this.player.getVideoFormat().bitrate;
    }

    public long getBandwidth() {
        try {
            // Bits per second as estimated from media loads; exceptions give 0.
            return this.bandwidthMeter.getBitrateEstimate();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getDuration() {
        try {
            // Milliseconds are truncated to whole seconds, e.g. 125400 ms gives 125; any
            // exception, such as a released player, gives 0.
            return (int) (this.player.getDuration() / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    public long getCurrentPosition() {
        try {
            // Also whole seconds, truncated through an int cast.
            return (int) (this.player.getCurrentPosition() / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getHostname() {
        return this.hostname;
    }

    /**
     * Milliseconds of continuous buffering before a wait is counted.
     */
    private int REBUFFERING_LIMIT = 3000;

    /**
     * Runs once on the Timer's thread, counts the wait, and clears waitingTimer so another wait
     * can be armed after the count is cleared.
     */
    private class WaitingTask extends TimerTask {
        public void run() {
            waitingCount++;
            waitingTimer = null;
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the field is nulled and the next buffering period
     * creates a new one.
     */
    private void stopWaitingTimer() {
        if (waitingTimer != null) {
            waitingTimer.cancel();
            waitingTimer.purge();
            waitingTimer = null;
        }
    }

    /**
     * Saves the content position for the next setup and keeps the ads loader, so setup can be
     * called again to resume.
     */
    public void reset() {
        if (tracker != null) {
            tracker.stopTrackPing();
        }
        if (player != null) {
            contentPosition = player.getContentPosition();
            player.release();
            player = null;
        }
    }

    /**
     * Unlike reset, this also releases the ads loader and saves no position.
     */
    public void release() {
        if (tracker != null) {
            tracker.stopTrackPing();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (adsLoader != null) {
            adsLoader.release();
        }
    }
}
