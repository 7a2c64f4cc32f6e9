/*
 * Deletes one file on a worker thread and passes the outcome to a callback on the main thread.
 */
package com.mivorio.dev627090.app638747;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it. The result is true only if the
 * file was there and is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used, and calling execute with no path throws before any
        // deletion.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted)
    {
        // AsyncTask runs this on the main thread with the value from doInBackground.
        callback.onResult(fileDeleted);
    }
}
