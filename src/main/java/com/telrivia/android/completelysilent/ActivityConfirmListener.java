/*
 * Dialog button handler that sets the activity's executeOnExit and backPressed to true before
 * finishing it, so both flags are already set when finishing begins.
 */
package com.telrivia.android.completelysilent;

import android.content.DialogInterface;

class ActivityConfirmListener implements DialogInterface.OnClickListener {
    final CompletelySilentActivity activity;

    ActivityConfirmListener(CompletelySilentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        activity.executeOnExit = true;
        activity.backPressed = true;
        activity.finish();

    }
}
