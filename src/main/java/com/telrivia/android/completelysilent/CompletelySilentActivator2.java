/*
 * Reschedules the two daily mode-switch alarms, redraws the two home-screen widgets and runs root
 * shell commands, all driven by integer flags and times kept in the default shared preferences.
 * updateAlarmsAndWidgets reads the settings, cancels and re-arms broadcasts to
 * CompletelySilentStartSystemMode and CompletelySilentStartSilentMode, refreshes the widgets, then
 * stops the service. onDestroy runs the update and donate reminder counters and a countdown toast.
 * isPackageEnabled writes the static installedVersionCode as a side effect, and onDestroy reads
 * that value right after calling it, so those calls must stay in that order.
 */
package com.telrivia.android.completelysilent;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CompletelySilentActivator2 extends Service {
    /**
     * Resolved once when the class loads; it stays null when the platform's Editor has no public
     * apply(), which makes applyEditor use commit().
     */
    private static final Method applyMethod = findApplyMethod();

    @SuppressLint("NewApi")
    private static Method findApplyMethod() {
        Method applyMethod = null;

        try {
            applyMethod = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
        }

        return applyMethod;
    }

    // Uses apply() when available, otherwise falls back to commit()
    @SuppressLint("NewApi")
    public static void applyEditor(final SharedPreferences.Editor editor) {


        // If the reflective call fails, either on access or by throwing inside apply(), control
        // falls through so commit() still writes the pending edits synchronously.
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }
        editor.commit();
    }

    // Activator
    static int installedVersionCode = 0;

    /**
     * Returns true only when the package is installed and its application is enabled; any failure,
     * including a missing package, gives false. It also stores that package's versionCode in the
     * static installedVersionCode, which is shared by all callers and reflects the package queried
     * last.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager pm = null;
        boolean enabled = false;

        try {
            pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);

            if (info != null && info.applicationInfo.enabled) {
                installedVersionCode = info.versionCode;
                enabled = true;
            }
        } catch (Throwable e) {
        }
        return enabled;
    }

    /**
     * Reads the settings with defaults of 5:00 for system mode and 23:00 for silent mode, then
     * works in minutes of the day. Each mode is a one-minute window that begins at its start time,
     * and each alarm is aimed at the next start. The method ends by waiting one second and calling
     * stopSelf.
     */
    public void updateAlarmsAndWidgets(boolean _force) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int cameraShutter = prefs.getInt("camerashutter", 0);
        int silent = prefs.getInt("silent", 0);
        int speaker = prefs.getInt("speaker", 0);
        int autoSystemMode = prefs.getInt("autosystemmode", 0);
        int autoSilentMode = prefs.getInt("autosilentmode", 0);
        int tempAutoSystemMode = prefs.getInt("tempautosystemmode", 0);
        int systemModeStartHour = prefs.getInt("autosystemmodestarthour", 5);
        int systemModeStartMinute = prefs.getInt("autosystemmodestartminute", 0);
        int silentModeStartHour = prefs.getInt("autosilentmodestarthour", 23);
        int silentModeStartMinute = prefs.getInt("autosilentmodestartminute", 0);
        int tempSystemModeStartHour = prefs.getInt("tempautosystemmodestarthour", 0);
        int tempSystemModeStartMinute = prefs.getInt("tempautosystemmodestartminute", 0);
        int systemModeEndHour = 0;
        int systemModeEndMinute = 0;
        int silentModeEndHour = 0;
        int silentModeEndMinute = 0;
        int tempSystemModeEndHour = 0;
        int tempSystemModeEndMinute = 0;

        // Root is used only when the camera-shutter option is on: the property is set to 1 while
        // silent is 1 and to 0 otherwise. The empty strings are sent as blank shell lines.
        if (cameraShutter == 1) {
            if (silent == 1)
                runRootCommands(new String[]{"", "setprop persist.camera.shutter.disable 1", ""});
            else
                runRootCommands(new String[]{"", "setprop persist.camera.shutter.disable 0", ""});
        }

        // The end time is the start plus one minute, wrapping across the hour and midnight: 5:30
        // gives 5:31, 7:59 gives 8:00 and 23:59 gives 0:00. The same rule is applied to the silent
        // and temporary times below.
        if (systemModeStartMinute == 59) {
            systemModeEndMinute = 0;
            if (systemModeStartHour == 23)
                systemModeEndHour = 0;
            else
                systemModeEndHour = systemModeStartHour + 1;
        } else {
            systemModeEndHour = systemModeStartHour;
            systemModeEndMinute = systemModeStartMinute + 1;
        }
        if (silentModeStartMinute == 59) {
            if (silentModeStartHour == 23) {
                silentModeEndMinute = 0;
                silentModeEndHour = 0;
            } else {
                silentModeEndMinute = 0;
                silentModeEndHour = silentModeStartHour + 1;
            }
        } else {
            silentModeEndHour = silentModeStartHour;
            silentModeEndMinute = silentModeStartMinute + 1;
        }
        if (tempSystemModeStartMinute == 59) {
            tempSystemModeEndMinute = 0;
            if (tempSystemModeStartHour == 23)
                tempSystemModeEndHour = 0;
            else
                tempSystemModeEndHour = tempSystemModeStartHour + 1;
        } else {
            tempSystemModeEndHour = tempSystemModeStartHour;
            tempSystemModeEndMinute = tempSystemModeStartMinute + 1;
        }
        // A running temporary timer replaces the daily system-mode window and turns the system
        // alarm on for this run.
        if (tempAutoSystemMode == 1) {
            systemModeStartHour = tempSystemModeStartHour;
            systemModeStartMinute = tempSystemModeStartMinute;
            systemModeEndHour = tempSystemModeEndHour;
            systemModeEndMinute = tempSystemModeEndMinute;
            autoSystemMode = tempAutoSystemMode;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("activator", 1);
        applyEditor(editor);

        Intent startSystemModeServiceIntent = new Intent(this, CompletelySilentStartSystemMode.class);
        Intent startSilentModeServiceIntent = new Intent(this, CompletelySilentStartSilentMode.class);
        // Both PendingIntents use request code 0 but target different receiver classes, so they
        // stay distinct. The cancel calls below remove any alarm armed with a matching intent, so
        // each run starts with neither alarm pending.
        PendingIntent pendingStartSystemModeServiceIntent = PendingIntent.getBroadcast(this, 0, startSystemModeServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent pendingStartSilentModeServiceIntent = PendingIntent.getBroadcast(this, 0, startSilentModeServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingStartSystemModeServiceIntent);
        alarmManager.cancel(pendingStartSilentModeServiceIntent);

        editor.putInt("testmode", 0);
        applyEditor(editor);

        boolean enabledCS = isPackageEnabled(this, "com.telrivia.android.completelysilent");

        //Set the alarms here.
        if (autoSystemMode == 1) {
            // The calendar is built in GMT, but hour, minute and second are read through Date
            // getters, which report them in the device's default time zone.
            final Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            int currentHour = time.getTime().getHours();
            int currentMin = time.getTime().getMinutes();
            int currentSecondMillis = time.getTime().getSeconds() * 1000;
            int hourOffsetEnd = 0;
            int hourOffsetCurrent = 0;

            // For a window that crosses midnight (start hour after end hour), 24 hours are added
            // to the end so it sorts after the start. If the current hour is also before both
            // hours, 24 is added to now as well, putting it on the same shifted scale.
            if (systemModeStartHour > systemModeEndHour)
                hourOffsetEnd = 24;
            else
                hourOffsetEnd = 0;
            if (hourOffsetEnd == 24 && systemModeStartHour > currentHour && systemModeEndHour > currentHour)
                hourOffsetCurrent = 24;
            else
                hourOffsetCurrent = 0;

            // When now falls in the start minute, the next start is one day away, less the seconds
            // already elapsed in this minute.
            if (((currentHour + hourOffsetCurrent) * 60 + currentMin >= systemModeStartHour * 60 + systemModeStartMinute) && ((currentHour + hourOffsetCurrent) * 60 + currentMin < (systemModeEndHour + hourOffsetEnd) * 60 + systemModeEndMinute) && autoSystemMode == 1) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AlarmManager.INTERVAL_DAY - currentSecondMillis), AlarmManager.INTERVAL_DAY - currentSecondMillis, pendingStartSystemModeServiceIntent);
            } else {
                // Otherwise the delay is the number of minutes until the start, wrapped into
                // 0..1439. Example: start 5:00, end 5:01, now 4:30:15 gives triggerMin 30 and
                // triggerMinEnd 31, so the first broadcast is due after 30*60000-15000 = 1785000
                // ms.
                int triggerMin = systemModeStartHour * 60 + systemModeStartMinute - ((currentHour + hourOffsetCurrent) * 60 + currentMin);
                if (triggerMin < 0)
                    triggerMin += 1440;
                int triggerMinEnd = (systemModeEndHour + hourOffsetEnd) * 60 + systemModeEndMinute - ((currentHour + hourOffsetCurrent) * 60 + currentMin);
                if (triggerMinEnd < 0)
                    triggerMinEnd += 1440;
                if (triggerMinEnd < triggerMin)
                    triggerMinEnd += 1440;
                // The alarm is set only when start and end differ after wrapping. The same value
                // is passed as both the first delay and the repeat period, on the elapsed-realtime
                // clock, which keeps counting through sleep.
                if (triggerMinEnd != triggerMin)
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (triggerMin * 1000 * 60 - currentSecondMillis), triggerMin * 1000 * 60 - currentSecondMillis, pendingStartSystemModeServiceIntent);
            }
        }

        // Silent mode uses the same scheduling with its own PendingIntent. For example, with start
        // 23:59 and end 0:00 the end offset is 24; at 22:10, triggerMin is 1439-1330 = 109 and
        // triggerMinEnd is 1440-1330 = 110.
        if (autoSilentMode == 1) {
            final Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            int currentHour = time.getTime().getHours();
            int currentMin = time.getTime().getMinutes();
            int currentSecondMillis = time.getTime().getSeconds() * 1000;
            int hourOffsetEnd = 0;
            int hourOffsetCurrent = 0;

            if (silentModeStartHour > silentModeEndHour)
                hourOffsetEnd = 24;
            else
                hourOffsetEnd = 0;
            if (hourOffsetEnd == 24 && silentModeStartHour > currentHour && silentModeEndHour > currentHour)
                hourOffsetCurrent = 24;
            else
                hourOffsetCurrent = 0;

            if (((currentHour + hourOffsetCurrent) * 60 + currentMin >= silentModeStartHour * 60 + silentModeStartMinute) && ((currentHour + hourOffsetCurrent) * 60 + currentMin < (silentModeEndHour + hourOffsetEnd) * 60 + silentModeEndMinute) && autoSilentMode == 1) {
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AlarmManager.INTERVAL_DAY - currentSecondMillis), AlarmManager.INTERVAL_DAY - currentSecondMillis, pendingStartSilentModeServiceIntent);
            } else {
                int triggerMin = silentModeStartHour * 60 + silentModeStartMinute - ((currentHour + hourOffsetCurrent) * 60 + currentMin);
                if (triggerMin < 0)
                    triggerMin += 1440;
                int triggerMinEnd = (silentModeEndHour + hourOffsetEnd) * 60 + silentModeEndMinute - ((currentHour + hourOffsetCurrent) * 60 + currentMin);
                if (triggerMinEnd < 0)
                    triggerMinEnd += 1440;
                if (triggerMinEnd < triggerMin)
                    triggerMinEnd += 1440;
                if (triggerMinEnd != triggerMin)
                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (triggerMin * 1000 * 60 - currentSecondMillis), triggerMin * 1000 * 60 - currentSecondMillis, pendingStartSilentModeServiceIntent);
            }
        }

        // Both widget providers share widget_layout and imageButton1. CompletelySilentWidget2
        // shows the speaker flag and CompletelySilentWidget shows the silent flag, and any value
        // other than 0 or 1 leaves the layout's default image. Each click broadcasts to that
        // widget's own provider class.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName componentName = new ComponentName(this, CompletelySilentWidget.class);
        ComponentName componentName2 = new ComponentName(this, CompletelySilentWidget2.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(componentName2);

        for (int widgetId : appWidgetIds2) {
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
            if (speaker == 0)
                remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_speaker_off);
            else if (speaker == 1)
                remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_speaker_on);
            remoteViews.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(this, 0, new Intent(this, CompletelySilentWidget2.class), PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        for (int widgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
            if (silent == 1)
                remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_sound_off);
            else if (silent == 0)
                remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_sound_on);
            remoteViews.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(this, 0, new Intent(this, CompletelySilentWidget.class), PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        stopSelf();
    }

    /**
     * Reports whether the latest su session answered as uid 0; runRootCommands also reads it to
     * decide whether to make its second attempt.
     */
    boolean rootAvailable = false;

    /**
     * Opens a su shell, sends id and reads one line of output, and writes the commands one per
     * line only when that line contains uid=0; it then sends exit and waits. If the ProcessBuilder
     * attempt did not confirm root, the same sequence is repeated through Runtime.exec. IO and
     * interrupt errors end an attempt quietly, and the process is destroyed in finally.
     */
    public void runRootCommands(String[] command) {
        Process p = null;
        DataOutputStream os = null;
        try {
            rootAvailable = false;
            p = new ProcessBuilder("su").start();
            os = new DataOutputStream(p.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            os.writeBytes("id\n");
            os.flush();
            // readLine blocks until the shell prints a line or closes its output.
            String currUid = in.readLine();
            if (currUid != null && currUid.contains("uid=0")) {
                rootAvailable = true;
                for (String element : command) {
                    os.writeBytes(element + "\n");
                    os.flush();
                }
            }
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            p.waitFor();
        } catch (IOException exception) {
        } catch (InterruptedException exception) {
        } finally {
            if (p != null)
                p.destroy();
        }

        if (!rootAvailable) {
            try {
                rootAvailable = false;
                p = Runtime.getRuntime().exec("su");
                os = new DataOutputStream(p.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                os.writeBytes("id\n");
                os.flush();
                String currUid = in.readLine();
                if (currUid != null && currUid.contains("uid=0")) {
                    rootAvailable = true;
                    for (String element : command) {
                        os.writeBytes(element + "\n");
                        os.flush();
                    }
                }
                os.writeBytes("exit\n");
                os.flush();
                os.close();
                p.waitFor();
            } catch (IOException exception) {
            } catch (InterruptedException exception) {
            } finally {
                if (p != null)
                    p.destroy();
            }
        }
    }

    // Binder
    public final IBinder binder = new Activator2Binder(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * licenseCode here is a local value. It drops to 0 when the update counter passes 10, which
     * turns on the donate reminder further down in the same run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();


        int licenseCode = prefs.getInt("licensecode", 1);
        int pleaseDonate = prefs.getInt("pleasedonate", 1);
        int pleaseUpdate = prefs.getInt("pleaseupdate", 1);
        int allowDonate = prefs.getInt("allowdonate", 0);
        int tempAutoSystemMode = prefs.getInt("tempautosystemmode", 0);
        int tempSystemModeStartHour = prefs.getInt("tempautosystemmodestarthour", 0);
        int tempSystemModeStartMinute = prefs.getInt("tempautosystemmodestartminute", 0);

        // Calling isPackageEnabled first refreshes installedVersionCode for the donate package.
        // While that version is below 262, pleaseupdate rises by one per run: the toasts appear
        // once it was above 1, and above 10 it is pinned at 20. A version of 262 or higher resets
        // it to 0.
        if (isPackageEnabled(this, "com.telrivia.android.completelysilent.donate")) {
            if (installedVersionCode < 262) {
                editor.putInt("pleaseupdate", pleaseUpdate + 1);
                applyEditor(editor);

                if (pleaseUpdate > 1) {
                    Toast.makeText(this, "New version of CompSilent Donate\nis now available on Google Play store", Toast.LENGTH_LONG).show();
                    Toast.makeText(this, "Please update your application\nof CompSilent Donate version", Toast.LENGTH_LONG).show();
                }
                if (pleaseUpdate > 10) {
                    editor.putInt("pleaseupdate", 20);
                    applyEditor(editor);
                    licenseCode = 0;
                }
            } else {
                editor.putInt("pleaseupdate", 0);
                applyEditor(editor);
            }
        }


        // pleasedonate advances only when allowdonate is 1, which
        // CompletelySilentActivity.onDestroy writes and this block clears. Once the count is past
        // 10, the donate screen opens and the count restarts at 1.
        if (!isPackageEnabled(this, "com.telrivia.android.completelysilent.donate") || licenseCode == 0) {
            if (pleaseDonate > 10) {
                Intent donateIntent = new Intent(this, CompletelySilentPleaseDonate.class);
                donateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                donateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                donateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(donateIntent);
                pleaseDonate = 0;
            }
            if (allowDonate == 1 || pleaseDonate == 0) {
                pleaseDonate++;
                editor.putInt("pleasedonate", pleaseDonate);
            }
            editor.putInt("allowdonate", 0);
            applyEditor(editor);
        }

        if (isPackageEnabled(this, "com.telrivia.android.completelysilent.donate")) {
            Intent activatorIntent = new Intent(this, CompletelySilentLicenseServiceActivator.class);
            activatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startService(activatorIntent);
        }


        // Shows the time left until the temporary start, borrowing an hour when its minute is
        // behind and a day when its hour is behind. Example: 14:05 at 13:50 becomes 13:65 and
        // shows 00:15; 1:10 at 23:00 becomes hour 25 and shows 02:10.
        if (tempAutoSystemMode == 1) {
            final Calendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            int currentHour = time.getTime().getHours();
            int currentMin = time.getTime().getMinutes();
            if (tempSystemModeStartMinute < currentMin) {
                tempSystemModeStartMinute += 60;
                tempSystemModeStartHour--;
            }
            if (tempSystemModeStartHour < currentHour)
                tempSystemModeStartHour += 24;
            Toast.makeText(this, "Countdown Timer for " + ((tempSystemModeStartHour - currentHour < 10) ? "0" : "") + (tempSystemModeStartHour - currentHour) + ":" + ((tempSystemModeStartMinute - currentMin < 10) ? "0" : "") + (tempSystemModeStartMinute - currentMin) + " has started.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command runs a new Activator2Task; START_STICKY asks the system to recreate
        // the service if its process is killed.
        super.onStartCommand(intent, flags, startId);


        Activator2Task activator2Task = new Activator2Task(this);
        activator2Task.execute();

        return START_STICKY;
    }
}
