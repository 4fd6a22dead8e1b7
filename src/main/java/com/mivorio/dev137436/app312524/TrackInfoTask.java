/*
 * AsyncTask bases for track-info lookups: the subclass names the source type and how the retriever
 * reads it, while MetadataTask runs the retriever off the main thread and hands the four tags to a
 * listener. The retriever is released on every path.
 */
package com.mivorio.dev137436.app312524;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track-info dialog. {@link MetadataTask} reads an
 * episode's tags with MediaMetadataRetriever and reports them on the main thread; LiveInfoTask asks
 * a live stream's server instead.
 */
public abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {

    /** Called on the main thread; every value is null when the tags could not be read. */
    public interface Listener {
        void onInfo(String title, String album, String artist, String year);
    }

    /** Reads title, album, artist and year from the source that {@link #setSource} gives the retriever. */
    abstract static class MetadataTask<Source> extends TrackInfoTask<Source, String[]> {
        private final Listener listener;

        MetadataTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Source source) throws IOException;

        @Override
        @SuppressWarnings("unchecked")
        protected String[] doInBackground(Source... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source passed to execute() is read; further sources are ignored.
                setSource(retriever, sources[0]);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
            } catch (IOException | RuntimeException e) {
                // Four nulls, so onPostExecute can index all four slots whether or not the read
                // succeeded.
                return new String[4];
            } finally {
                try {
                    // Release runs whether the read worked or not, so the retriever's native
                    // resources are freed.
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // Nothing left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // With no listener the result is dropped.
            if (this.listener != null) {
                this.listener.onInfo(tags[0], tags[1], tags[2], tags[3]);
            }
        }
    }
}
