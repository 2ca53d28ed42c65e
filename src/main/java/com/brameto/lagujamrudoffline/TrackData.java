package com.brameto.lagujamrudoffline;

import android.content.res.AssetFileDescriptor;

/**
 * What TrackDataLoader hands back: the open file of a track, for AudioService to play.
 */
public class TrackData {
    public final AssetFileDescriptor descriptor;

    public TrackData(AssetFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
