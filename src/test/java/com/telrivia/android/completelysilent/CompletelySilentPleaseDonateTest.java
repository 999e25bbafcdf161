/*
 * Tests for the donate screen in its free and donor states. For a free user, button1 opens the
 * store page of the donate package and finishes the screen, while button2 only finishes it. For a
 * donor, meaning the donate app is installed and "licensecode" is 1, the screen shows a thank-you
 * text and disables both buttons.
 */
package com.telrivia.android.completelysilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentPleaseDonateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFreeUserCanDonateOrChooseLater() {
        // setupActivity brings the screen to the resumed state, so its buttons are wired before
        // they are clicked.
        CompletelySilentPleaseDonate screen = Robolectric.setupActivity(CompletelySilentPleaseDonate.class);
        Button donate = screen.findViewById(R.id.button1);
        assertTrue(donate.isEnabled());
        donate.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The link names the donate package.
        assertEquals("market://details?id=com.telrivia.android.completelysilent.donate", store.getDataString());
        assertTrue(screen.isFinishing());

        // A fresh screen is needed because the first one finished.
        CompletelySilentPleaseDonate later = Robolectric.setupActivity(CompletelySilentPleaseDonate.class);
        later.findViewById(R.id.button2).performClick();
        assertTrue(later.isFinishing());
        // The store intent was already taken from the started-activity queue, so null here shows
        // the later button started nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDonorIsThankedAndTheButtonsAreDisabled() {
        // Both conditions for the donor state are set before the screen opens: the donate app is
        // installed and the licence code is 1.
        TestSupport.installDonateApp(app, 262);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("licensecode", 1).commit();
        CompletelySilentPleaseDonate screen = Robolectric.setupActivity(CompletelySilentPleaseDonate.class);
        assertEquals("DONATE VERSION\n--- Thank you for your donation ---",
                ((TextView) screen.findViewById(R.id.donation)).getText().toString());
        assertFalse(screen.findViewById(R.id.button1).isEnabled());
        assertFalse(screen.findViewById(R.id.button2).isEnabled());
    }
}
