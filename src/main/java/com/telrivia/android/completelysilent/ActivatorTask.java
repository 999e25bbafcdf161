/*
 * Runs the activator service's audio mode change on a background thread, then marks the service's
 * volume as locked once the work is done, back on the main thread.
 */
package com.telrivia.android.completelysilent;

import android.os.AsyncTask;

class ActivatorTask extends AsyncTask<String, String, String> {
    final CompletelySilentActivator activator;

    ActivatorTask(CompletelySilentActivator service) {
        activator = service;
    }

    public String runInBackground(String... param) {

        try {
            // Any exception here is swallowed, so the post-execute step still runs afterwards.
            activator.applyAudioMode(true);
        }
        catch (Exception ignored)
        {
        }

        return null;
    }

    public void handlePostExecute(String result) {
        super.onPostExecute(result);
        // Set in the post-execute step, so it happens on the main thread after runInBackground
        // returns, even when applyAudioMode threw.
        activator.volumeLocked = true;
    }

    public void handleProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public String doInBackground(String... param) {
        return runInBackground(param);
    }

    @Override
    public void onPostExecute(String result) {
        handlePostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(String... values) {
        handleProgressUpdate(values);
    }
}
