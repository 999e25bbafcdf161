/*
 * Tests for the app's broadcast receivers: two alarm receivers that force a mode, the boot
 * receiver and the phone-state receiver. broadcast sends an intent and idles the main looper, so
 * the receiver and any work it posts run before the assertions. The preferences serve as the
 * shared state between test and receivers, and started services are read through
 * TestSupport.startedServices.
 */
package com.telrivia.android.completelysilent;

import static com.telrivia.android.completelysilent.TestSupport.BOTH_SERVICES;
import static com.telrivia.android.completelysilent.TestSupport.startedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Without this idle, the receiver would not yet have run when the assertions read the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void callState(String state) {
        // Sends a phone-state change carrying the given call state, as the telephony system would.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void theAlarmsForceTheirModeAndStartBothServices() {
        // Speaker is turned on first, to show that the silent alarm turns it off.
        prefs.edit().putInt("speaker", 1).commit();
        // An explicit intent to the receiver class, the same kind of intent a scheduled alarm
        // fires.
        broadcast(new Intent(app, CompletelySilentStartSilentMode.class));
        assertEquals(1, prefs.getInt("silent", 0));
        assertEquals(0, prefs.getInt("speaker", 1));
        assertEquals(BOTH_SERVICES, startedServices(app));

        // The system alarm clears silent and again starts both services.
        broadcast(new Intent(app, CompletelySilentStartSystemMode.class));
        assertEquals(0, prefs.getInt("silent", 1));
        assertEquals(BOTH_SERVICES, startedServices(app));
    }

    @Test
    public void inTestModeTheAlarmsOnlyShowTheirToast() {
        // With test mode on, a receiver must not change anything.
        prefs.edit().putInt("testmode", 1).commit();
        broadcast(new Intent(app, CompletelySilentStartSilentMode.class));
        assertEquals("CompletelySilentStartSilentMode - TimerStart Test", ShadowToast.getTextOfLatestToast());
        assertTrue(startedServices(app).isEmpty());
        // Silent stays at its default of 0 and no service starts; only the toast appears.
        assertEquals(0, prefs.getInt("silent", 0));
    }

    @Test
    public void bootResetsTheFlagsAndStartsBothServices() {
        // Each flag is set to the opposite of the value boot should leave.
        prefs.edit().putInt("activator", 1).putInt("allowdonate", 0).putInt("ringing", 1).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot sets activator to 0, allowdonate to 1 and ringing to 0.
        assertEquals(0, prefs.getInt("activator", 1));
        assertEquals(1, prefs.getInt("allowdonate", 0));
        assertEquals(0, prefs.getInt("ringing", 1));
        assertEquals(BOTH_SERVICES, startedServices(app));
    }

    @Test
    public void aCallEndingWithSpeakerPhoneOnPutsTheSpeakerBack() {
        prefs.edit().putInt("speaker", 1).putInt("ringing", 1).commit();
        // A call going idle while speaker and ringing are set.
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        // The ringing flag is cleared at once.
        assertEquals(0, prefs.getInt("ringing", 1));
        // No service has started yet.
        assertTrue(startedServices(app).isEmpty());
        // Within six seconds of looper time, only CompletelySilentActivator starts, which puts the
        // speaker back after the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Collections.singletonList(CompletelySilentActivator.class.getName()), startedServices(app));
    }

    @Test
    public void otherCallStatesOrSpeakerOffChangeNothing() {
        prefs.edit().putInt("speaker", 1).putInt("ringing", 1).commit();
        // Ringing and off-hook states leave the ringing flag and the services alone.
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(1, prefs.getInt("ringing", 0));
        assertTrue(startedServices(app).isEmpty());

        // With speaker off, even an idle state starts nothing.
        prefs.edit().putInt("speaker", 0).commit();
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(startedServices(app).isEmpty());
    }
}
