/*
 * Drives a home-screen widget that toggles silent mode. onUpdate draws each instance's icon from
 * "silent" and wires its button to an actionless broadcast back to this provider. onReceive treats
 * actionless broadcasts as clicks. When "activator" is 1, instances of the second widget class get
 * the speaker-off icon, and each instance of this widget flips silent mode and its own icon. For
 * every click the change is flagged as app-made and both activator services are started. The base
 * provider handles every intent first, and intents that carry an action then only have that action
 * cleared.
 */
package com.telrivia.android.completelysilent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentWidget extends AppWidgetProvider {

	/**
	 * Null when Editor has no apply method; applyEditor then uses commit.
	 */
	private static final Method applyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		try {
			return SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException unused) {
			return null;
		}
	}

	/**
	 * Uses apply reflectively when available and commit when apply is missing or its call throws.
	 */
	public static void applyEditor(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
			} catch (IllegalAccessException unused) {
				// fall through
			}
		}
		editor.commit();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferencesEditor = prefs.edit();		
		// Read before any edit, so every instance in the loop below tests the same old value and
		// writes the same new one.
		int silentstate = prefs.getInt("silent", 0);
		int activatorwidget = prefs.getInt("activator", 0);

		// Runs for every intent first, so the base provider's handling of the system's widget
		// broadcasts happens before the click check.
		super.onReceive(context, intent);
		// Intents with an action are only cleared; a click on the widget has none
		if (intent.getAction() != null)   {
			intent.setAction(null);
		}
		else {
			// With activator not 1, the icons and the silent preference are left as they are, but
			// the services below still start.
			if (activatorwidget==1) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// Change Speaker Widget Menu
				ComponentName name = new ComponentName(context, CompletelySilentWidget.class);
				ComponentName name2 = new ComponentName(context, CompletelySilentWidget2.class);
				int [] appWidgetIds = appWidgetManager.getAppWidgetIds(name);
				int [] appWidgetIds2 = appWidgetManager.getAppWidgetIds(name2);
				// Instances of the second widget class get the speaker-off icon and a click intent
				// aimed at that class.
				for (int appWidgetId : appWidgetIds2) {
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
					views.setImageViewResource(R.id.imageButton1 ,R.drawable.icon_speaker_off);
					views.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, new Intent(context, CompletelySilentWidget2.class), PendingIntent.FLAG_UPDATE_CURRENT));
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
				for (int appWidgetId : appWidgetIds) {
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
					// If not activated
					if (silentstate==0) {
						preferencesEditor.putInt("speaker", 0);
						preferencesEditor.putInt("silent", 1);
						preferencesEditor.putInt("allowdonate", 1);
						// And change Icon accordingly
						views.setImageViewResource(R.id.imageButton1 ,R.drawable.icon_sound_off);
					}
					// If activated			
					else if (silentstate==1){
						preferencesEditor.putInt("speaker", 0);
						preferencesEditor.putInt("silent", 0);
						// And change Icon accordingly
						views.setImageViewResource(R.id.imageButton1 ,R.drawable.icon_sound_on);
					}
					// Applied once per instance, and with no placed instances of this widget the
					// silent preference is not toggled at all.
					CompletelySilentWidget.applyEditor(preferencesEditor);
					// The click intent carries no action, which routes the next click back into
					// this else branch.
					views.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, new Intent(context, CompletelySilentWidget.class), PendingIntent.FLAG_UPDATE_CURRENT));
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
			}
			// Runs for every actionless broadcast, whatever the activator value is.
			preferencesEditor.putInt("executebyapp", 1);
			preferencesEditor.putInt("ringing", 0);
			CompletelySilentWidget.applyEditor(preferencesEditor);
			Intent serv = new Intent(context, CompletelySilentActivator.class);
			serv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			serv.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			serv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startService(serv);
			Intent serv2 = new Intent(context, CompletelySilentActivator2.class);
			serv2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			serv2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			serv2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startService(serv2);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Sets the state of the widgets, sends the widgets back to the AppWidgetManager
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int silentstate = prefs.getInt("silent", 0);
		// The loop uses the ids fetched for this provider, while the ids passed in are put into
		// each click intent's extra.
		ComponentName name = new ComponentName(context, CompletelySilentWidget.class);
		int [] appWidgetIds2 = appWidgetManager.getAppWidgetIds(name);
		for (int appWidgetId : appWidgetIds2) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			if (silentstate==1){
				// If already launched
				views.setImageViewResource(R.id.imageButton1 ,R.drawable.icon_sound_off);
			}
			else {
				views.setImageViewResource(R.id.imageButton1 ,R.drawable.icon_sound_on);
			}
			// Appwidgetintent launches when we press the button on the widget
			Intent intent = new Intent(context, CompletelySilentWidget.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every instance share one
			// PendingIntent, whose extras are replaced by the latest ones.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
