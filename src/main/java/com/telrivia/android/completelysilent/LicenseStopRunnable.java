/*
 * Delayed action posted by LicenseServiceConnection that stops the license service through the
 * connection's activator reference.
 */
package com.telrivia.android.completelysilent;

class LicenseStopRunnable implements Runnable {
    final LicenseServiceConnection connection;

    LicenseStopRunnable(LicenseServiceConnection service) {
        connection = service;
    }

    @Override
    public void run()
    {
        connection.activator.stopSelf();
    }
}
