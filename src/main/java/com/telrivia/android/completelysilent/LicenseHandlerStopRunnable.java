/*
 * Delayed action posted by LicenseHandler that stops the license service through the handler's
 * activator reference.
 */
package com.telrivia.android.completelysilent;

class LicenseHandlerStopRunnable implements Runnable {
    final LicenseHandler handler;

    LicenseHandlerStopRunnable(LicenseHandler service) {
        handler = service;
    }

    @Override
    public void run()
    {
        handler.activator.stopSelf();
    }
}
