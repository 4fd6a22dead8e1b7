/*
 * The caller creates the task with a listener and executes it with one path. The background step
 * deletes the file, and the outcome is delivered to the listener after control returns to the main
 * thread.
 */
package com.mivorio.dev137436.app312524;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultListener {
        void onResult(boolean success);
    }

    private final ResultListener listener;

    public DeleteFileTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already absent counts as success, so deleting the same path twice
        // reports true both times.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.listener != null) {
            this.listener.onResult(success);
        }
    }
}
