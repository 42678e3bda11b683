// Stand-in for ExoPlayer 2.8's IMA extension: keeps the ad tag; no ad is requested.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

public class ImaAdsLoader {
    public final Uri adTagUri;
    public boolean released;

    public ImaAdsLoader(Context context, Uri adTagUri) {
        this.adTagUri = adTagUri;
    }

    public void release() {
        released = true;
    }
}
