/*
 * Player view of the SDK; it adds nothing to PlayerView and passes both constructors straight
 * through.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerView;

public class MediastreamPlayerView extends PlayerView {
    public MediastreamPlayerView(Context context) {
        super(context);
    }

    public MediastreamPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
