/*
 * Binder for the second activator service: it keeps a reference to that service and passes every
 * transaction, whatever its code, to the default Binder handling unchanged.
 */
package com.telrivia.android.completelysilent;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class Activator2Binder extends Binder {
    final CompletelySilentActivator2 activator;

    Activator2Binder(CompletelySilentActivator2 service) {
        activator = service;
    }

    @Override
    public boolean onTransact(int theCode, Parcel theData, Parcel theReply, int theFlags)
            throws RemoteException {
        return super.onTransact(theCode, theData, theReply, theFlags);
    }
}
