// Stand-in for ExoPlayer 2.8.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class HlsMediaSource extends MediaSource {
    HlsMediaSource(Uri uri) {
        super(uri);
    }

    public static class Factory {
        /**
         * Ignored here; ExoPlayer loads playlists through it.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri);
        }
    }
}
