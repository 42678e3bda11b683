// Stand-in for ExoPlayer 2.8: nothing is transferred, so no bit is counted.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
    @Override
    public long getBitrateEstimate() {
        return 0;
    }
}
