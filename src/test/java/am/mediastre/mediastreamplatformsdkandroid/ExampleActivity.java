/*
 * Shows minimal use of the SDK: it puts a player view on screen, configures an autoplaying
 * development video, sets the player up on that view and releases the player when the activity is
 * destroyed.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.os.Bundle;

public class ExampleActivity extends Activity {
    MediastreamPlatformPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediastreamPlayerView view = new MediastreamPlayerView(this);
        setContentView(view);

        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "demo-vod";
        config.accountID = "demo-account";
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        config.autoplay = true;

        player = new MediastreamPlatformPlayer(this);
        player.setup(this, config, view);
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
