/*
 * Time picker listener that copies each picked hour and minute into the activity's
 * systemModeStartHour and systemModeStartMinute fields; nothing is saved or checked here.
 */
package com.telrivia.android.completelysilent;

import android.widget.TimePicker;

class ActivityStartTimeListener implements TimePicker.OnTimeChangedListener {
    final CompletelySilentActivity activity;

    ActivityStartTimeListener(CompletelySilentActivity theActivity) {
        activity = theActivity;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        activity.systemModeStartHour = hourOfDay;
        activity.systemModeStartMinute = minute;

    }
}
