/*
 * Chooses the data source by URI scheme so the retriever gets the form it expects.
 */
package com.mivorio.dev137436.app312524;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an episode given by its address: an http(s) URL is read over the network, a
 * path or file: URI from the device.
 */
public class RemoteInfoTask extends TrackInfoTask.MetadataTask<String> {

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        String scheme = Uri.parse(uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            // The overload with a header map is the one that takes a network URL; the empty map
            // adds no headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource("file".equalsIgnoreCase(scheme) ? Uri.parse(uri).getPath() : uri);
        }
    }
}
