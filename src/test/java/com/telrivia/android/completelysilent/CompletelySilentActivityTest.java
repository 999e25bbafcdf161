/*
 * Tests for the settings activity CompletelySilentActivity, launched as the launcher would launch
 * it. The activity shows the stored schedule in its checkboxes and time pickers and lets the user
 * edit it. Pressing back raises an AlertDialog: the positive button saves the settings, marks them
 * as executed by the app and starts both services. The negative button saves the settings but
 * starts nothing. The menu key opens the donate screen, and the vibrate checkbox is disabled while
 * silent mode is on.
 */
package com.telrivia.android.completelysilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.telrivia.android.completelysilent.TestSupport.BOTH_SERVICES;
import static com.telrivia.android.completelysilent.TestSupport.startedServices;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TimePicker;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private ActivityController<CompletelySilentActivity> launch() {
        // Uses the package's launch intent, so the activity receives the same intent as from the
        // launcher. setup runs create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(CompletelySilentActivity.class, intent).setup();
    }

    private void pressBackAndAnswer(ActivityController<CompletelySilentActivity> controller, int button) {
        // Only the ACTION_DOWN event is sent, which is enough to raise the confirmation dialog.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work posted by the click handler before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The remaining lifecycle runs here, so any saving done in pause, stop or destroy happens
        // before the test reads the preferences.
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheSavedScheduleAndYesSavesAndExecutes() {
        prefs.edit().putInt("autosilentmode", 1).putInt("autosilentmodestarthour", 22)
                .putInt("autosilentmodestartminute", 30).commit();
        ActivityController<CompletelySilentActivity> controller = launch();
        CompletelySilentActivity activity = controller.get();
        // As the assertions show, timePicker2 and checkBox2 belong to the silent schedule and
        // checkBox1 to the system schedule.
        TimePicker silentTime = activity.findViewById(R.id.timePicker2);
        assertEquals(22, silentTime.getHour());
        assertEquals(30, silentTime.getMinute());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox2)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBox1)).isChecked());

        // Turns the system schedule on and sets its hour to 6; its minute keeps whatever value the
        // picker held.
        activity.findViewById(R.id.checkBox1).performClick();
        ((TimePicker) activity.findViewById(R.id.timePicker1)).setHour(6);
        pressBackAndAnswer(controller, AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, prefs.getInt("autosystemmode", 0));
        assertEquals(6, prefs.getInt("autosystemmodestarthour", 0));
        assertEquals(1, prefs.getInt("autosilentmode", 0));
        assertEquals(22, prefs.getInt("autosilentmodestarthour", 0));
        // Only the positive answer sets executebyapp.
        assertEquals(1, prefs.getInt("executebyapp", 0));
        // Both services must start, in the order listed by BOTH_SERVICES.
        assertEquals(BOTH_SERVICES, startedServices(app));
    }

    @Test
    public void noSavesTheSettingsButStartsNoService() {
        ActivityController<CompletelySilentActivity> controller = launch();
        // checkBox3 is the vibrate option, as the saved "vibrate" value shows.
        controller.get().findViewById(R.id.checkBox3).performClick();
        pressBackAndAnswer(controller, AlertDialog.BUTTON_NEGATIVE);
        // Vibrate is saved even though the answer was no.
        assertEquals(1, prefs.getInt("vibrate", 0));
        assertTrue(startedServices(app).isEmpty());
    }

    @Test
    public void menuOpensTheDonateScreen() {
        launch().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(CompletelySilentPleaseDonate.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vibrateIsDisabledWhileSilent() {
        prefs.edit().putInt("silent", 1).commit();
        assertFalse(launch().get().findViewById(R.id.checkBox3).isEnabled());
    }
}
