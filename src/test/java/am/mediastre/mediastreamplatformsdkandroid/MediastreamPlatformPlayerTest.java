/*
 * Tests MediastreamPlatformPlayer under Robolectric with stubbed ExoPlayer classes, where media
 * sources only keep their URIs and state changes arrive as posted main-looper tasks. Before each
 * test PlatformStandIn is started and its recorded pings are cleared. The setup helper then builds
 * a player on a fresh activity and view. The tests cover the source type for each URL, where ad
 * tags and media URLs come from, session ids shared across players, per-host installation ids, the
 * tracker's ping cycle, waiting counts and the position kept over a reset.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlatformPlayerTest {
    /**
     * Base URL that the DEV environment resolves to, as the expected URLs below show.
     */
    private static final String HOST = "http://develop.streaming-host.example";
    /**
     * Set by setup, so exoPlayer() reads the player of the most recent setup.
     */
    private MediastreamPlayerView view;

    @Before
    public void startPlatform() throws Exception {
        PlatformStandIn.start();
        PlatformStandIn.pings.clear();
    }

    /**
     * Each call makes a new activity and view; the view replaces the previous one in the field.
     */
    private MediastreamPlatformPlayer setup(MediastreamPlayerConfig config) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediastreamPlatformPlayer player = new MediastreamPlatformPlayer(activity);
        view = new MediastreamPlayerView(activity);
        player.setup(activity, config, view);
        return player;
    }

    private static MediastreamPlayerConfig config(String id, boolean autoplay) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        config.accountID = "demo-account";
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.autoplay = autoplay;
        return config;
    }

    private SimpleExoPlayer exoPlayer() {
        return (SimpleExoPlayer) view.getPlayer();
    }

    /**
     * The type follows the URL path: .mpd is DASH, .m3u8 is HLS, .ism/Manifest is Smooth Streaming
     * and anything else, such as .mp4, gets the extractor source; the query string does not change
     * it.
     */
    @Test
    public void buildMediaSourcePicksTheSourceByType() {
        // Only constructed, not set up, since buildMediaSource is given the URI directly.
        MediastreamPlatformPlayer player = new MediastreamPlatformPlayer(Robolectric.buildActivity(Activity.class).get());
        assertTrue(player.buildMediaSource(Uri.parse(HOST + "/video/a.mpd?sdk=true")) instanceof DashMediaSource);
        assertTrue(player.buildMediaSource(Uri.parse(HOST + "/video/a.m3u8")) instanceof HlsMediaSource);
        assertTrue(player.buildMediaSource(Uri.parse(HOST + "/video/a.ism/Manifest")) instanceof SsMediaSource);
        assertTrue(player.buildMediaSource(Uri.parse(HOST + "/video/a.mp4")) instanceof ExtractorMediaSource);
    }

    /**
     * For demo-vod the ad tag comes from the platform, with the custom attributes appended in the
     * order they were added; once adURL is set, it is used unchanged.
     */
    @Test
    public void adsComeFromTheMediaMapOrTheConfig() {
        MediastreamPlayerConfig config = config("demo-vod", false);
        config.addAdCustomAttribute("section", "sports");
        config.addAdCustomAttribute("age", "30");
        MediastreamPlatformPlayer player = setup(config);
        AdsMediaSource source = (AdsMediaSource) exoPlayer().getMediaSource();
        assertEquals(HOST + "/ads/demo-vod.xml?mobile=true&section=sports&age=30", source.adsLoader.adTagUri.toString());
        assertTrue(source.contentMediaSource instanceof HlsMediaSource);
        // Ad UI is placed in the view's overlay frame.
        assertEquals(view.getOverlayFrameLayout(), source.adUiViewGroup);
        player.release();
        // Releasing the player also releases its ads loader.
        assertTrue(source.adsLoader.released);

        config.adURL = "http://ads.example/tag";
        // Released at once; only the media source built during setup is inspected.
        setup(config).release();
        assertEquals(config.adURL, ((AdsMediaSource) exoPlayer().getMediaSource()).adsLoader.adTagUri.toString());
    }

    /**
     * Live DASH with DVR on uses the live-stream path and appends dvrOffset from windowDvr, here
     * 60.
     */
    @Test
    public void liveWithDvrPlaysItsDashSource() {
        MediastreamPlayerConfig config = config("demo-live", false);
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.videoFormat = MediastreamPlayerConfig.VideoFormat.DASH;
        config.dvr = true;
        config.windowDvr = 60;
        setup(config).release();
        MediaSource source = exoPlayer().getMediaSource();
        assertTrue(source instanceof DashMediaSource);
        assertEquals(HOST + "/live-stream/demo-live.mpd?sdk=true&dnt=true&dvrOffset=60", source.uri.toString());
    }

    /**
     * An unknown id still gets a URL made from the video path, the id and an .hls extension, with
     * token and customer appended; no CDN host is known, so getHostname is null while a session id
     * exists, and autoplay and controls stay off.
     */
    @Test
    public void unknownMediaFallsBackToItsFormatUrl() {
        MediastreamPlayerConfig config = config("unknown", false);
        config.accessToken = "token";
        config.customerID = "customer";
        config.showControls = false;
        MediastreamPlatformPlayer player = setup(config);
        assertEquals(HOST + "/video/unknown.hls?sdk=true&dnt=true&access_token=token&c=customer", exoPlayer().getMediaSource().uri.toString());
        assertNull(player.getHostname());
        assertNotNull(player.getSessionID());
        assertFalse(exoPlayer().getPlayWhenReady());
        assertFalse(view.getUseController());
        player.release();
    }

    /**
     * Two players set up one after the other must report the same non-null session id.
     */
    @Test
    public void cookiesKeepTheSessionAcrossPlayers() {
        MediastreamPlatformPlayer first = setup(config("unknown", false));
        MediastreamPlatformPlayer second = setup(config("unknown", false));
        assertNotNull(first.getSessionID());
        assertEquals(first.getSessionID(), second.getSessionID());
        first.release();
        second.release();
    }

    /**
     * The unique id is the installation id stored for HOST; another host, even the https address
     * of the same domain, gets a different id.
     */
    @Test
    public void installationIdIsKeptPerHost() {
        MediastreamPlatformPlayer player = setup(config("unknown", false));
        String id = player.getUniqueID();
        assertEquals(id, player.getUniqueID());
        assertEquals(id, MediastreamInstallation.id(RuntimeEnvironment.getApplication(), HOST));
        assertNotEquals(id, MediastreamInstallation.id(RuntimeEnvironment.getApplication(), "https://streaming-host.example"));
        player.release();
    }

    /**
     * The first ping lists the config fields, then uid, sid, host and waiting=0; after a pause and
     * resume a new ping must arrive, and after release the count must stay the same for 10.5 s.
     */
    @Test
    public void trackerPingsWhilePlayingAndStopsOnRelease() throws Exception {
        MediastreamPlatformPlayer player = setup(config("demo-vod", true));
        shadowOf(getMainLooper()).idle();
        String ping = PlatformStandIn.awaitPing(0);
        assertTrue(ping, ping.contains("id=demo-vod&type=video&account=demo-account&uid=" + player.getUniqueID()
                + "&sid=" + player.getSessionID() + "&host=cdn.streaming-host.example&waiting=0"));

        exoPlayer().setPlayWhenReady(false);
        shadowOf(getMainLooper()).idle();
        // Gives a ping already in flight time to be recorded before the count is taken.
        Thread.sleep(500);
        int pings = PlatformStandIn.pings.size();
        exoPlayer().setPlayWhenReady(true);
        shadowOf(getMainLooper()).idle();
        assertNotNull(PlatformStandIn.awaitPing(pings));

        player.release();
        Thread.sleep(500);
        pings = PlatformStandIn.pings.size();
        // 10.5 s covers a full 10 s ping interval, so a timer still running would add a ping.
        Thread.sleep(10500);
        assertEquals(pings, PlatformStandIn.pings.size());
    }

    /**
     * Stepping one task at a time stops in BUFFERING, before the stub's posted READY runs; 3.5 s
     * spent there must count exactly one waiting event, which the next ping carries as waiting=1
     * before the count is reset to 0.
     */
    @Test
    public void longBufferingCountsOneWaitingEvent() throws Exception {
        MediastreamPlatformPlayer player = setup(config("demo-vod", true));
        while (exoPlayer().getPlaybackState() != Player.STATE_BUFFERING) {
            shadowOf(getMainLooper()).runOneTask();
        }
        // The stubbed player stays in BUFFERING while the main looper is not stepped.
        Thread.sleep(3500);
        assertEquals(1, player.getWaitingCount());
        shadowOf(getMainLooper()).idle();
        assertTrue(PlatformStandIn.awaitPing(0).contains("&waiting=1&"));
        assertEquals(0, player.getWaitingCount());
        player.release();
    }

    @Test
    public void resetKeepsThePositionForTheNextSetup() {
        MediastreamPlayerConfig config = config("demo-vod", true);
        MediastreamPlatformPlayer player = setup(config);
        // The stub's position follows SystemClock, which idleFor moves 5 s ahead while the player
        // is ready and playing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After reset and a new setup the position is kept; the assertion expects 5 after 5 s of
        // playback, so getCurrentPosition counts in seconds.
        player.reset();
        player.setup(view.getContext(), config, view);
        assertEquals(5, player.getCurrentPosition());
        player.release();
    }
}
