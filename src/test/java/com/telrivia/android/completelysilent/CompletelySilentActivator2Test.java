/*
 * Tests for the CompletelySilentActivator2 service, run under Robolectric. Each test seeds the
 * default shared preferences with mode flags and schedule times, then starts the service. It then
 * checks what the service produced: the alarms it schedules, the icons on both widget providers,
 * its toast, a property written through the root shell, and the donate prompt counter. AsyncTask
 * work goes to a paused executor, so updateAlarmsAndWidgets can drain it and then idle the main
 * looper before any assertion runs. startedAt holds the wall clock at service start, which lets
 * assertAlarm turn an expected clock time into an expected delay.
 */
package com.telrivia.android.completelysilent;

import static com.telrivia.android.completelysilent.TestSupport.icon;
import static com.telrivia.android.completelysilent.TestSupport.widgetButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentActivator2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Receives every AsyncTask the service submits, so the test decides when background work runs
     * instead of a worker thread.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * Written by updateAlarmsAndWidgets and read by assertAlarm. Calling assertAlarm without a
     * prior start would measure delays from zero.
     */
    private long startedAt;

    @Before
    public void setUp() {
        // Must be in place before any service is built; otherwise tasks would run on their own
        // executor and runAll would find nothing to drain.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Starts CompletelySilentActivator2 as a mode change does and runs its task to the end. */
    private ServiceController<CompletelySilentActivator2> updateAlarmsAndWidgets() {
        // Read before the service starts, so the expected delay is measured from a moment no later
        // than the service's own clock read.
        startedAt = System.currentTimeMillis();
        ServiceController<CompletelySilentActivator2> controller =
                Robolectric.buildService(CompletelySilentActivator2.class).create().startCommand(0, 1);
        // Background work is drained first and the main looper is idled second, so results posted
        // back to the main thread are applied before the test inspects alarms or widgets.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Returns now plus the given minutes, cut to a whole minute, because the preferences hold only
     * an hour and a minute. For example, at 10:15:42, inMinutes(90) gives 11:45:00; the result can
     * fall on the next day.
     */
    private static Calendar inMinutes(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** Checks that the alarm that fires the receiver goes off first at the given clock time. */
    private void assertAlarm(Class<?> receiver, Calendar at) {
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        for (ScheduledAlarm alarm : alarms) {
            // Finds the alarm by the class name of the component in its PendingIntent's saved
            // intent. The first match wins.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                // triggerAtTime is compared with elapsedRealtime, so the alarm is read as a delay
                // from now rather than a wall-clock time.
                long firesIn = alarm.triggerAtTime - SystemClock.elapsedRealtime();
                // The expected delay is the target time minus startedAt, within 1000 ms. For
                // example, a start at 10:15:42.000 with a target of 11:45:00 expects 5,358,000 ms.
                assertEquals(at.getTimeInMillis() - startedAt, firesIn, 1000);
                return;
            }
        }
        // Reports how many alarms exist, which tells "none scheduled" apart from "none for this
        // receiver".
        throw new AssertionError("no alarm for " + receiver.getSimpleName() + " in " + alarms.size() + " alarms");
    }

    @Test
    public void setsTheAlarmsForTheChosenTimesAndTheWidgetIcons() {
        // Ninety and two hundred minutes ahead keep the two schedule times distinct and both in
        // the future.
        Calendar system = inMinutes(90);
        Calendar silent = inMinutes(200);
        prefs.edit().putInt("silent", 1)
                .putInt("autosystemmode", 1).putInt("autosystemmodestarthour", system.get(Calendar.HOUR_OF_DAY))
                .putInt("autosystemmodestartminute", system.get(Calendar.MINUTE))
                .putInt("autosilentmode", 1).putInt("autosilentmodestarthour", silent.get(Calendar.HOUR_OF_DAY))
                .putInt("autosilentmodestartminute", silent.get(Calendar.MINUTE)).commit();
        // One widget for each provider, both on the same layout, so their icons can be told apart
        // only by the provider's logic.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CompletelySilentWidget.class, R.layout.widget_layout);
        int widget2 = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CompletelySilentWidget2.class, R.layout.widget_layout);

        updateAlarmsAndWidgets();
        assertAlarm(CompletelySilentStartSystemMode.class, system);
        assertAlarm(CompletelySilentStartSilentMode.class, silent);
        // With silent set to 1, the silent widget shows sound off and the speaker widget shows
        // speaker off.
        assertEquals(R.drawable.icon_sound_off, icon(widgetButton(app, widget)));
        assertEquals(R.drawable.icon_speaker_off, icon(widgetButton(app, widget2)));

        // The launcher may rebuild the widgets from these views, as after a rotation: each still takes a tap
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widget);
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(widget2);
        // After the rebuild, a click listener still exists only if the views sent by the service
        // carry their click intent.
        assertTrue(widgetButton(app, widget).hasOnClickListeners());
        assertTrue(widgetButton(app, widget2).hasOnClickListeners());
    }

    @Test
    public void theCountdownReplacesTheSystemAlarm() {
        Calendar end = inMinutes(90);
        prefs.edit().putInt("silent", 1).putInt("tempautosystemmode", 1)
                .putInt("tempautosystemmodestarthour", end.get(Calendar.HOUR_OF_DAY))
                .putInt("tempautosystemmodestartminute", end.get(Calendar.MINUTE)).commit();
        // The service is destroyed after its run, so teardown happens before the alarm and toast
        // are checked.
        updateAlarmsAndWidgets().destroy();
        assertAlarm(CompletelySilentStartSystemMode.class, end);
        // The end is cut to a whole minute while now keeps its seconds, so the remaining time may
        // show as 01:29 or 01:30. For example, from 10:15:42 to 11:45:00 is 89 minutes 18 seconds.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .matches("Countdown Timer for 01:(29|30) has started\\."));
    }

    @Test
    public void theCameraShutterIsSilencedThroughTheRootShell() throws Exception {
        // The path comes from the SU_PROPERTIES environment variable. If it is unset, new
        // File(null) throws a NullPointerException.
        File properties = new File(System.getenv("SU_PROPERTIES"));
        // Deleted first, so content left by an earlier run cannot satisfy the assertion.
        properties.delete();
        prefs.edit().putInt("silent", 1).putInt("camerashutter", 1).commit();
        updateAlarmsAndWidgets();
        // trim drops any trailing newline written after the property line.
        assertEquals("persist.camera.shutter.disable=1", Files.readString(properties.toPath()).trim());
    }

    @Test
    public void aFreeUserIsAskedToDonateOnceTheCountPassesTen() {
        // The counter starts at ten and donating is allowed.
        prefs.edit().putInt("pleasedonate", 10).putInt("allowdonate", 1).commit();
        // Only create and destroy run, with no start command, so the counting and the prompt come
        // from this short lifecycle alone.
        Robolectric.buildService(CompletelySilentActivator2.class).create().destroy();
        assertNull(shadowOf(app).getNextStartedActivity());
        // At a count of ten no prompt appears and the counter rises to eleven.
        assertEquals(11, prefs.getInt("pleasedonate", 0));

        Robolectric.buildService(CompletelySilentActivator2.class).create().destroy();
        // At eleven the next cycle opens the donate screen and restarts the counter at 1, so the
        // prompt appears once the count passes ten.
        assertEquals(CompletelySilentPleaseDonate.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("pleasedonate", 0));
    }
}
