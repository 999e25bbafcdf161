/*
 * Tests for CompletelySilentActivator, run under Robolectric. This is the service that applies the
 * chosen mode to the audio system and posts a status notification with id 1. Before each test,
 * every stream in STREAMS is set to volume 4. That baseline lets a test see whether volumes were
 * zeroed and later restored. applyMode starts the service, drains the paused AsyncTask executor,
 * idles the main looper and returns the notification, so each test checks audio state and
 * notification content together.
 */
package com.telrivia.android.completelysilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentActivatorTest {
    /**
     * These seven streams are the ones each silence and restore assertion loops over.
     */
    static final int[] STREAMS = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_VOICE_CALL};
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // A volume of 4 with flags 0 gives a known nonzero baseline, so 0 means silenced and 4
        // means restored.
        for (int stream : STREAMS) audio.setStreamVolume(stream, 4, 0);
    }

    /** Starts CompletelySilentActivator as a mode change does and runs its task to the end. */
    private Notification applyMode() {
        Robolectric.buildService(CompletelySilentActivator.class).create().startCommand(0, 1);
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the notification posted under id 1. It is null if nothing was posted under that
        // id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void completelySilentThenDefaultSystem() {
        // The speakerphone is turned on first, to show that silent mode turns it off and system
        // mode turns it back on.
        audio.setSpeakerphoneOn(true);
        // Only the silent schedule is set. The notification therefore reports the system schedule
        // as off, at its default time 05:00.
        prefs.edit().putInt("silent", 1).putInt("autosilentmode", 1).putInt("autosilentmodestarthour", 22)
                .putInt("autosilentmodestartminute", 30).commit();
        Notification silent = applyMode();
        for (int stream : STREAMS) {
            assertEquals(0, audio.getStreamVolume(stream));
            assertTrue(audio.isStreamMute(stream));
        }
        // The ring volume is saved under "STREAM_RING" before being zeroed, and system mode later
        // restores it from there.
        assertEquals(4, prefs.getInt("STREAM_RING", 0));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.icon_sound_off, silent.icon);
        assertEquals("Completely Silent active (Free Version).", silent.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(silent.extras.getString(Notification.EXTRA_TEXT).endsWith(
                "Auto Default System Mode 05:00 is off.\nAuto Completely Silent Mode 22:30 is on."));
        // Tapping the notification opens CompletelySilentSelector.
        assertEquals(CompletelySilentSelector.class.getName(),
                shadowOf(silent.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second run uses the same preferences, including the volumes and speaker state saved
        // by the silent run.
        prefs.edit().putInt("silent", 0).commit();
        Notification system = applyMode();
        for (int stream : STREAMS) {
            assertEquals(4, audio.getStreamVolume(stream));
            assertFalse(audio.isStreamMute(stream));
        }
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The speakerphone comes back on only because the silent run recorded that it had been on.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.icon_sound_on, system.icon);
        assertEquals("Default System active (Free Version).", system.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void vibrateInsteadOfSilent() {
        // With vibrate set alongside silent, the ringer vibrates instead of going fully silent.
        prefs.edit().putInt("silent", 1).putInt("vibrate", 1).commit();
        applyMode();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void speakerPhone() {
        // Bluetooth SCO is turned on first, to show that speaker mode turns it off.
        audio.setBluetoothScoOn(true);
        prefs.edit().putInt("speaker", 1).commit();
        Notification speaker = applyMode();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());
        // Speaker mode also puts the audio manager into MODE_IN_CALL.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertEquals(R.drawable.icon_speaker_on, speaker.icon);
        assertEquals("Speaker Phone active (Free Version).", speaker.extras.getString(Notification.EXTRA_TITLE));
    }
}
