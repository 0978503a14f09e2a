package com.SoldeDex.andapps14;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener, on the main thread, whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFinishedListener {
        void onDeleted(boolean success);
    }

    private final DeleteFinishedListener listener;

    public FileDeleteTask(DeleteFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so every file is tried after a failure; a path that does
            // not exist also counts as a failure.
            success &= new File(path).delete();
        }
        // With no paths, this is true.
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleted(success);
        }
    }
}
