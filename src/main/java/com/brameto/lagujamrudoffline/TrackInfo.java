package com.brameto.lagujamrudoffline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags, read from its file. A missing tag is "".
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /**
     * Null when the file holds none of the tags. Throws when the file cannot be opened or read.
     */
    static TrackInfo read(Context context, AudioItem item) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = TrackDataLoader.open(context, item)) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return (info.artist + info.album + info.genre).isEmpty() ? null : info;
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
