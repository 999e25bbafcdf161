/*
 * Time picker listener for the selector screen: it copies each picked time into tempHour and
 * tempMinute, and at 00:00 it also unchecks the temporary checkbox and saves tempautosystemmode as
 * 0.
 */
package com.telrivia.android.completelysilent;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

class SelectorTimeListener implements TimePicker.OnTimeChangedListener {
    final CompletelySilentSelector selector;

    SelectorTimeListener(CompletelySilentSelector theActivity) {
        selector = theActivity;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // Only exactly 0 hours and 0 minutes counts; for example 0:01 leaves the checkbox and the
        // preference as they are.
        if ((hourOfDay == 0) && (minute == 0)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(selector);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            selector.tempCheckBox.setChecked(false);
            editor.putInt("tempautosystemmode", 0);
            CompletelySilentSelector.applyEditor(editor);
        }
        // Stored on every change, 00:00 included.
        selector.tempHour = hourOfDay;
        selector.tempMinute = minute;
    }
}
