// Stand-in for ExoPlayer 2.8: a media source that remembers its URI; nothing is loaded.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class MediaSource {
    public final Uri uri;

    public MediaSource(Uri uri) {
        this.uri = uri;
    }
}
