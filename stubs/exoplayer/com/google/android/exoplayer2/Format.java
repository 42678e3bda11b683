// Stand-in for ExoPlayer 2.8: the video format's size and bitrate.
package com.google.android.exoplayer2;

public class Format {
    public int height;
    public int bitrate;
}
