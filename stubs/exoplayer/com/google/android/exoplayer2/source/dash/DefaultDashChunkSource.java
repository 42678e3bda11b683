// Stand-in for ExoPlayer 2.8.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultDashChunkSource {
    public static class Factory {
        /**
         * Ignored here, unlike ExoPlayer.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
