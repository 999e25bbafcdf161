/*
 * Starts the app's launcher screen under Robolectric and dumps it as plain text to standard
 * output, walking the content view tree depth first so lines follow layout order.
 */
package com.telrivia.android.completelysilent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does a phone launcher's part under Robolectric. It resolves the manifest's
 * MAIN/LAUNCHER activity through the PackageManager, starts it and prints its screen.
 * Run by the README's start command; kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // If the manifest has no launcher activity the launch intent is null and the test fails
        // here; a class that is not an Activity fails the asSubclass cast.
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() carries the activity through creation to a resumed, visible state, so its views
        // exist before printing.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + screen.getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // CompoundButton is itself a TextView, so it must be tested first or boxes would print as
        // bare text.
        if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText()
                    + (box.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof TimePicker) {
            TimePicker time = (TimePicker) view;
            // A picker at 7:05 prints "    07:05".
            System.out.printf("    %02d:%02d%n", time.getHour(), time.getMinute());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
