/*
 * Points the metadata retriever at an asset's audio, and closes the asset's descriptor whether or
 * not the retriever accepts it.
 */
package com.mivorio.dev137436.app312524;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an episode shipped in the app's assets, from its opened descriptor (closed when
 * done).
 */
public class AssetInfoTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            // The offset and length bound this asset's bytes inside the larger file that the
            // descriptor opens, so the retriever reads only that asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
