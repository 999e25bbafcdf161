package com.telrivia.android.completelysilent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TestSupport {
    static final String DONATE = "com.telrivia.android.completelysilent.donate";
    /**
     * Both activator class names, to compare with what startedServices returns.
     */
    static final List<String> BOTH_SERVICES = Arrays.asList(
            CompletelySilentActivator.class.getName(), CompletelySilentActivator2.class.getName());

    private TestSupport() {
    }

    /** Installs the separate donate app, as a user who donated has it. */
    static void installDonateApp(Application app, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = DONATE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = DONATE;
        // After this the package manager reports DONATE with the given versionCode.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The button of a home-screen widget, as the widget host shows it. */
    static ImageView widgetButton(Application app, int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.imageButton1);
    }

    /** The drawable resource that an image view shows. */
    static int icon(ImageView view) {
        // The resource id the drawable was created from, comparable with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The class names of the services started since the last call, in order. */
    static List<String> startedServices(Application app) {
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so the loop drains the queue; a
        // later call yields only newer starts, or an empty list.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent.getComponent().getClassName());
        return started;
    }
}
