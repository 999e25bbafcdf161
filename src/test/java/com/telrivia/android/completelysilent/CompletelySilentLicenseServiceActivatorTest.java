/*
 * Tests for CompletelySilentLicenseServiceActivator, the service that binds to the donate app's
 * licence service and records the answer under "licensecode". In the first test, binds for the
 * licence action reach a real in-process LicenseService instance. In the second test, that action
 * cannot be bound at all. Idling the main looper delivers the binding callbacks, and idling for a
 * long stretch also lets the service's delayed self-stop run.
 */
package com.telrivia.android.completelysilent;

import static com.telrivia.android.completelysilent.TestSupport.DONATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telrivia.android.completelysilent.donate.LicenseService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentLicenseServiceActivatorTest {
    /**
     * The action is the donate package name plus ".LicenseService". It is used both as the bind
     * intent's action and as the unbindable action.
     */
    private static final String LICENSE_SERVICE = DONATE + ".LicenseService";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theDonateAppsLicenceServiceRefusesAndTheCheckStopsItself() {
        // Installs the donate package through TestSupport, so the check finds it present.
        TestSupport.installDonateApp(app, 262);
        LicenseService donateService = Robolectric.setupService(LicenseService.class);
        // Any bindService call with this action and package receives this binder, so the check
        // talks to the donate service in the same process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(LICENSE_SERVICE).setPackage(DONATE),
                new ComponentName(DONATE, LicenseService.class.getName()), donateService.onBind(null));

        CompletelySilentLicenseServiceActivator check =
                Robolectric.buildService(CompletelySilentLicenseServiceActivator.class).create().get();
        // One idle delivers the connection and the licence reply.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of 1 means a value of 0 can only come from the check writing a refusal.
        assertEquals(0, prefs.getInt("licensecode", 1));
        assertFalse(shadowOf(check).isStoppedBySelf());

        // Two hundred seconds of looper time is enough for the service's delayed stop to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertTrue(shadowOf(check).isStoppedBySelf());
    }

    @Test
    public void anUnbindableLicenceServiceLeavesTheLicenceAlone() {
        TestSupport.installDonateApp(app, 262);
        shadowOf(app).declareActionUnbindable(LICENSE_SERVICE);
        ServiceController<CompletelySilentLicenseServiceActivator> check =
                Robolectric.buildService(CompletelySilentLicenseServiceActivator.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        check.destroy();
        // When the bind fails, no licence value is written at all, not even 0.
        assertFalse(prefs.contains("licensecode"));
    }
}
