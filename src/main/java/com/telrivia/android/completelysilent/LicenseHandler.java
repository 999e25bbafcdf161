/*
 * Message handler for the license service activator: it stores a reply's what value of 0 or 1 as
 * the licensecode preference, then schedules the service to stop 100 seconds later.
 */
package com.telrivia.android.completelysilent;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

class LicenseHandler extends Handler {
    final CompletelySilentLicenseServiceActivator activator;

    LicenseHandler(CompletelySilentLicenseServiceActivator service) {
        activator = service;
    }

    @Override
    public void handleMessage(Message msg) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activator);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Any other what value leaves licensecode unchanged but still schedules the stop.
        if (msg.what == 0)
        {
            editor.putInt("licensecode", 0);
            CompletelySilentLicenseServiceActivator.applyEditor(editor);
        }
        if (msg.what == 1)
        {
            editor.putInt("licensecode", 1);
            CompletelySilentLicenseServiceActivator.applyEditor(editor);
        }
        super.handleMessage(msg);
        Handler handler = new Handler();
        // 1000 * 100 ms is 100 seconds; the new Handler posts to the looper of the thread that
        // runs handleMessage.
        handler.postDelayed(new LicenseHandlerStopRunnable(this), 1000 * 100);
    }

}
