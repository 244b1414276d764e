package com.brameto.lagugeishaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread. A file that is already
 * gone counts as deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return !file.exists() || file.delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
