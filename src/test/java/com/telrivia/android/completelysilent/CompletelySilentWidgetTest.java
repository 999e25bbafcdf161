/*
 * Tests for the two home-screen widget providers: CompletelySilentWidget toggles silent and
 * CompletelySilentWidget2 toggles the speaker. Each tap clicks the widget's button and idles the
 * main looper. The test then checks the preferences, the icons on both widgets and the services
 * started. The "activator" preference decides what a tap does: set to 1, the tap toggles the mode,
 * while unset it only starts the services. The rebuild test rebuilds the widgets from their last
 * views before each tap, as a launcher does after a rotation.
 */
package com.telrivia.android.completelysilent;

import static com.telrivia.android.completelysilent.TestSupport.BOTH_SERVICES;
import static com.telrivia.android.completelysilent.TestSupport.startedServices;
import static com.telrivia.android.completelysilent.TestSupport.widgetButton;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CompletelySilentWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The shadow that creates the widgets and rebuilds them from their last views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private int icon(int widgetId) {
        // Reads the drawable resource shown by the widget's button, through TestSupport.
        return TestSupport.icon(widgetButton(app, widgetId));
    }

    private void tap(int widgetId) {
        widgetButton(app, widgetId).performClick();
        // Idling runs the work started by the click before the test inspects preferences or icons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSilentWidgetTogglesCompletelySilent() {
        // Activator is set to 1, so taps toggle instead of only starting services, and the speaker
        // starts on.
        prefs.edit().putInt("activator", 1).putInt("speaker", 1).commit();
        int silent = widgets.createWidget(CompletelySilentWidget.class, R.layout.widget_layout);
        int speaker = widgets.createWidget(CompletelySilentWidget2.class, R.layout.widget_layout);
        // The icons at creation reflect the stored preferences.
        assertEquals(R.drawable.icon_sound_on, icon(silent));
        assertEquals(R.drawable.icon_speaker_on, icon(speaker));

        tap(silent);
        assertEquals(1, prefs.getInt("silent", 0));
        // Turning silent on also turns the speaker off, and both widgets update.
        assertEquals(0, prefs.getInt("speaker", 1));
        assertEquals(R.drawable.icon_sound_off, icon(silent));
        assertEquals(R.drawable.icon_speaker_off, icon(speaker));
        assertEquals(BOTH_SERVICES, startedServices(app));
    }

    @Test
    public void theSpeakerWidgetTogglesSpeakerPhone() {
        prefs.edit().putInt("activator", 1).putInt("silent", 1).commit();
        int silent = widgets.createWidget(CompletelySilentWidget.class, R.layout.widget_layout);
        int speaker = widgets.createWidget(CompletelySilentWidget2.class, R.layout.widget_layout);
        assertEquals(R.drawable.icon_sound_off, icon(silent));
        assertEquals(R.drawable.icon_speaker_off, icon(speaker));

        tap(speaker);
        assertEquals(1, prefs.getInt("speaker", 0));
        // Turning the speaker on also turns silent off, and both widgets update.
        assertEquals(0, prefs.getInt("silent", 1));
        assertEquals(R.drawable.icon_speaker_on, icon(speaker));
        assertEquals(R.drawable.icon_sound_on, icon(silent));
        assertEquals(BOTH_SERVICES, startedServices(app));
    }

    /** Rebuilds both widgets from the views last sent, as the launcher does after a rotation, then taps one. */
    private void rebuildAndTap(int silent, int speaker, int widgetId) {
        // Both widgets are rebuilt before every tap, so the tap lands on views sent by the last
        // update rather than those created at setup.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(silent);
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(speaker);
        tap(widgetId);
    }

    @Test
    public void aWidgetRebuiltFromTheViewsOfATapStillTakesATap() {
        prefs.edit().putInt("activator", 1).commit();
        int silent = widgets.createWidget(CompletelySilentWidget.class, R.layout.widget_layout);
        int speaker = widgets.createWidget(CompletelySilentWidget2.class, R.layout.widget_layout);
        // The first tap turns silent on, so the later taps all go through views sent after a
        // change.
        tap(silent);
        rebuildAndTap(silent, speaker, speaker);
        // Turning the speaker on also clears silent, which is why the later silent taps go from
        // off to on and back to off.
        assertEquals(1, prefs.getInt("speaker", 0));
        rebuildAndTap(silent, speaker, speaker);
        assertEquals(0, prefs.getInt("speaker", 1));
        rebuildAndTap(silent, speaker, silent);
        assertEquals(1, prefs.getInt("silent", 0));
        rebuildAndTap(silent, speaker, silent);
        assertEquals(0, prefs.getInt("silent", 1));
    }

    @Test
    public void beforeTheServicesHaveRunATapOnlyStartsThem() {
        // No activator flag is set here, so the services have not run yet.
        int silent = widgets.createWidget(CompletelySilentWidget.class, R.layout.widget_layout);
        tap(silent);
        // The tap leaves silent and the icon unchanged and only starts both services.
        assertEquals(0, prefs.getInt("silent", 0));
        assertEquals(R.drawable.icon_sound_on, icon(silent));
        assertEquals(BOTH_SERVICES, startedServices(app));
    }
}
