/*
 * Time picker listener that copies each picked hour and minute into the activity's
 * silentModeStartHour and silentModeStartMinute fields; nothing is saved or checked here.
 */
package com.telrivia.android.completelysilent;

import android.widget.TimePicker;

class ActivityEndTimeListener implements TimePicker.OnTimeChangedListener {
    final CompletelySilentActivity activity;

    ActivityEndTimeListener(CompletelySilentActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        activity.silentModeStartHour = hourOfDay;
        activity.silentModeStartMinute = minute;

    }
}
