/*
 * Tracks the binding to a remote license service. On connect it wraps the binder in a Messenger,
 * marks the activator bound, and sends message 777 with the activator's client messenger as the
 * reply target. It then schedules the activator to stop after 200 seconds, and on disconnect it
 * clears the messenger and the bound flag.
 */
package com.telrivia.android.completelysilent;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class LicenseServiceConnection implements ServiceConnection {
    final CompletelySilentLicenseServiceActivator activator;

    LicenseServiceConnection(CompletelySilentLicenseServiceActivator service) {
        activator = service;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        activator.serviceMessenger = new Messenger(service);
        activator.bound = true;

        // A RemoteException on send is ignored, and the stop below is still scheduled.
        Message msg = Message.obtain(null, 777);
        try
        {
            msg.replyTo = activator.clientMessenger;
            activator.serviceMessenger.send(msg);
        }
        catch (RemoteException ignored)
        {

        }
        Handler handler = new Handler();
        // 1000 * 200 ms is 200 seconds, twice the delay LicenseHandler waits after a reply.
        handler.postDelayed(new LicenseStopRunnable(this), 1000 * 200);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        activator.serviceMessenger = null;
        activator.bound = false;
    }

}
