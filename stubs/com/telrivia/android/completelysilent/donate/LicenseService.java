// Stand-in for the licence service of the separate donate app (com.telrivia.android.completelysilent.donate),
// which can't be had here. Built for tests only, never into the app. It always refuses: message 777
// is answered through msg.replyTo with what = 0.
package com.telrivia.android.completelysilent.donate;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class LicenseService extends Service {
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 777 && msg.replyTo != null) {
                try {
                    msg.replyTo.send(Message.obtain(null, 0));
                } catch (RemoteException ignored) {
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
