/*
 * Drives ExampleActivity end to end under Robolectric, with PlatformStandIn started and the
 * stubbed ExoPlayer classes in place. After setup it drains the main looper so the player's posted
 * work runs. It then checks that the content source is HLS with the expected URL, that the CDN
 * hostname is known, and that the session id is the first cookie of the default cookie handler. It
 * also checks that autoplay and controls are on and that a ping arrives.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.R;
import android.view.ViewGroup;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void playsTheMediaAndPingsThePlatform() throws Exception {
        PlatformStandIn.start();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        MediastreamPlatformPlayer player = controller.get().player;
        // The view is the only child of the content frame, because ExampleActivity set it with
        // setContentView.
        MediastreamPlayerView view = (MediastreamPlayerView) ((ViewGroup) controller.get().findViewById(R.id.content)).getChildAt(0);
        // Runs the tasks the player posted to the main looper, including its state changes.
        shadowOf(getMainLooper()).idle();
        System.out.println("session id: " + player.getSessionID());
        System.out.println("hostname: " + player.getHostname());

        SimpleExoPlayer exoPlayer = (SimpleExoPlayer) view.getPlayer();
        // The player wraps the content in an AdsMediaSource, so the HLS source is read through
        // contentMediaSource.
        MediaSource content = ((AdsMediaSource) exoPlayer.getMediaSource()).contentMediaSource;
        assertTrue(content instanceof HlsMediaSource);
        assertEquals("http://develop.streaming-host.example/video/demo-vod.m3u8?sdk=true&dnt=true", content.uri.toString());
        assertEquals("cdn.streaming-host.example", player.getHostname());
        // get(0) takes the first cookie in the handler's store, which must be the session cookie.
        assertEquals(player.getSessionID(),
                ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().get(0).getValue());
        assertTrue(exoPlayer.getPlayWhenReady());
        assertTrue(view.getUseController());
        assertNotNull(PlatformStandIn.awaitPing(0));
        controller.destroy();
    }
}
