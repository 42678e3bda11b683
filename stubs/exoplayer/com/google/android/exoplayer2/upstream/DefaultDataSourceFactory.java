// Stand-in for ExoPlayer 2.8.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Both constructors ignore their arguments, unlike ExoPlayer, which keeps them.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter bandwidthMeter) {
    }
}
