/*
 * Tests for the mode selector activity. It has three image buttons: silent, a speaker toggle, and
 * one that opens the settings. It also has a countdown made of the timePickerTemp picker and the
 * checkBoxTemp checkbox. A countdown stores its end as a time of day under the
 * "tempautosystemmode" keys. assertCountdownEndsIn works out now plus the duration both before and
 * after the click and accepts either, because a minute can roll over during the click.
 */
package com.telrivia.android.completelysilent;

import static com.telrivia.android.completelysilent.TestSupport.BOTH_SERVICES;
import static com.telrivia.android.completelysilent.TestSupport.icon;
import static com.telrivia.android.completelysilent.TestSupport.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentSelectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static CompletelySilentSelector open() {
        // A fresh activity is needed for each click, since each button finishes the selector.
        return Robolectric.setupActivity(CompletelySilentSelector.class);
    }

    /**
     * Sets the countdown length in hours and minutes on the picker.
     */
    private static void setCountdown(CompletelySilentSelector selector, int hours, int minutes) {
        TimePicker picker = selector.findViewById(R.id.timePickerTemp);
        picker.setHour(hours);
        picker.setMinute(minutes);
    }

    /** Minutes of the day, from now plus the given minutes. */
    private static int minuteOfDayIn(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    /** Chooses Completely Silent with the countdown on and checks its stored end against now plus the duration. */
    private void assertCountdownEndsIn(CompletelySilentSelector selector, int minutes) {
        int before = minuteOfDayIn(minutes);
        selector.findViewById(R.id.imageSelector1).performClick();
        // The -1 defaults turn missing keys into -61, which never equals a real minute of the day.
        int stored = prefs.getInt("tempautosystemmodestarthour", -1) * 60 + prefs.getInt("tempautosystemmodestartminute", -1);
        // Accepts the value computed either before or after the click, so crossing a minute
        // boundary during the click does not fail the test.
        assertTrue(stored + " for " + before, stored == before || stored == minuteOfDayIn(minutes));
    }

    @Test
    public void theButtonsSwitchTheModeOrOpenTheSettings() {
        CompletelySilentSelector selector = open();
        // imageSelector1 chooses silent and finishes the selector.
        selector.findViewById(R.id.imageSelector1).performClick();
        assertEquals(1, prefs.getInt("silent", 0));
        assertEquals(BOTH_SERVICES, startedServices(app));
        assertTrue(selector.isFinishing());

        selector = open();
        // imageSelector2 turns the speaker on and silent off.
        selector.findViewById(R.id.imageSelector2).performClick();
        assertEquals(1, prefs.getInt("speaker", 0));
        assertEquals(0, prefs.getInt("silent", 1));
        // Only the number of started services is checked here.
        assertEquals(2, startedServices(app).size());
        assertTrue(selector.isFinishing());

        selector = open();
        // A second tap on the speaker button turns it off again.
        selector.findViewById(R.id.imageSelector2).performClick();
        assertEquals(0, prefs.getInt("speaker", 1));

        selector = open();
        // imageSelector3 opens the settings activity.
        selector.findViewById(R.id.imageSelector3).performClick();
        assertEquals(CompletelySilentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void aCountdownOfAnHourAndAHalf() {
        CompletelySilentSelector selector = open();
        setCountdown(selector, 1, 30);
        // Checking the box with a 1:30 duration turns the countdown on.
        selector.findViewById(R.id.checkBoxTemp).performClick();
        assertEquals(1, prefs.getInt("tempautosystemmode", 0));
        // The silent button switches to its timer icon.
        assertEquals(R.drawable.icon_sound_off_timer, icon(selector.soundButton));
        // Choosing silent stores an end ninety minutes ahead.
        assertCountdownEndsIn(selector, 90);
        assertEquals(1, prefs.getInt("silent", 0));
    }

    @Test
    public void reopenedWhileSilentItShowsTheTimeStillToRun() {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 90);
        // The stored end keeps only the hour and minute, dropping the seconds of now.
        prefs.edit().putInt("silent", 1).putInt("tempautosystemmode", 1)
                .putInt("tempautosystemmodestarthour", end.get(Calendar.HOUR_OF_DAY))
                .putInt("tempautosystemmodestartminute", end.get(Calendar.MINUTE)).commit();
        CompletelySilentSelector selector = open();
        TimePicker picker = selector.findViewById(R.id.timePickerTemp);
        CheckBox timer = selector.findViewById(R.id.checkBoxTemp);
        assertEquals(1, picker.getHour());
        // Because the stored end lost its seconds, the remaining time shows as either 1:30 or
        // 1:29.
        assertTrue(picker.getMinute() == 30 || picker.getMinute() == 29);
        assertTrue(timer.isChecked());
        // While a countdown runs, its checkbox and picker cannot be changed.
        assertFalse(timer.isEnabled());
        assertFalse(picker.isEnabled());
        assertEquals(R.drawable.icon_sound_off_timer, icon(selector.soundButton));
    }

    @Test
    public void countdownRules() {
        CompletelySilentSelector selector = open();
        CheckBox timer = selector.findViewById(R.id.checkBoxTemp);
        // Checking the box before any duration is set is refused: the box stays clear and the mode
        // stays 0.
        timer.performClick();
        assertFalse(timer.isChecked());
        assertEquals(0, prefs.getInt("tempautosystemmode", 1));

        setCountdown(selector, 2, 0);
        timer.performClick();
        // Setting the picker to zero afterwards clears the box and the mode, cancelling the
        // countdown.
        setCountdown(selector, 0, 0);
        assertFalse(timer.isChecked());
        assertEquals(0, prefs.getInt("tempautosystemmode", 1));

        // 23:59 from now runs past the hour and past midnight
        setCountdown(selector, 23, 59);
        timer.performClick();
        // 23 * 60 + 59 is 1439 minutes, one minute short of a day. At 10:15, for example, the end
        // is 10:14 on the next day.
        assertCountdownEndsIn(selector, 23 * 60 + 59);
    }
}
