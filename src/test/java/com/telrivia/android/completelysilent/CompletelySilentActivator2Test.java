package com.telrivia.android.completelysilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentActivator2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void aFreeUserIsAskedToDonateOnceTheCountPassesTen() {
        prefs.edit().putInt("pleasedonate", 10).putInt("allowdonate", 1).commit();
        Robolectric.buildService(CompletelySilentActivator2.class).create().destroy();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(11, prefs.getInt("pleasedonate", 0));

        Robolectric.buildService(CompletelySilentActivator2.class).create().destroy();
        assertEquals(CompletelySilentPleaseDonate.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("pleasedonate", 0));
    }
}
