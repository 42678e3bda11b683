// Stand-in for ExoPlayer 2.8: content played with the ads of an ads loader, shown in a view group.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.MediaSource;

public class AdsMediaSource extends MediaSource {
    public final MediaSource contentMediaSource;
    public final ImaAdsLoader adsLoader;
    public final ViewGroup adUiViewGroup;

    /**
     * The ad source factory, event handler and listener are ignored here, and no ad is loaded,
     * unlike ExoPlayer.
     */
    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory, ImaAdsLoader adsLoader,
            ViewGroup adUiViewGroup, Handler eventHandler, Object eventListener) {
        super(contentMediaSource.uri);
        this.contentMediaSource = contentMediaSource;
        this.adsLoader = adsLoader;
        this.adUiViewGroup = adUiViewGroup;
    }

    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }
}
