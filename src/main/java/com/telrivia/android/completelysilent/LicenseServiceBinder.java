/*
 * Binder for the license service activator: it keeps a reference to that service and passes every
 * transaction, whatever its code, to the default Binder handling unchanged.
 */
package com.telrivia.android.completelysilent;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

class LicenseServiceBinder extends Binder {
    final CompletelySilentLicenseServiceActivator activator;

    LicenseServiceBinder(CompletelySilentLicenseServiceActivator service) {
        activator = service;
    }

    @Override
    public boolean onTransact(int theCode, Parcel theData, Parcel theReply, int theFlags)
            throws RemoteException {
        return super.onTransact(theCode, theData, theReply, theFlags);
    }
}
