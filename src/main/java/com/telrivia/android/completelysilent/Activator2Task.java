/*
 * Background task that asks the second activator service to refresh its alarms and widgets off the
 * main thread; the AsyncTask callbacks only delegate to public helpers that call the base
 * behavior.
 */
package com.telrivia.android.completelysilent;

import android.os.AsyncTask;

class Activator2Task extends AsyncTask<String, String, String> {
    final CompletelySilentActivator2 activator;

    Activator2Task(CompletelySilentActivator2 service) {
        activator = service;
    }

    public String runInBackground(String... theArgs) {

        // Any exception from the update is swallowed, so the task finishes with a null result
        // whether or not the refresh worked.
        try {
            activator.updateAlarmsAndWidgets(true);
        }
        catch (Exception ignored)
        {
        }

        return null;
    }

    public void handlePostExecute(String result) {
        super.onPostExecute(result);
    }

    public void handleProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    /**
     * AsyncTask calls this on a worker thread; it only forwards the arguments to runInBackground.
     */
    @Override
    public String doInBackground(String... theArgs) {
        return runInBackground(theArgs);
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
