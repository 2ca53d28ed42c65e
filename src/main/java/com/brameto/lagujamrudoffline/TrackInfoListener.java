/*
 * Callback that receives the tags read for a track.
 */
package com.brameto.lagujamrudoffline;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
