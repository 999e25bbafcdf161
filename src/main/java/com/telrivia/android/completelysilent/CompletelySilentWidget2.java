/*
 * Home screen widget provider for a speaker toggle. A tap sends a broadcast with no action back to
 * this provider. If the stored activator state is 1, the provider redraws both widget classes and
 * flips the stored speaker flag. On every such tap it then writes two more flags and starts both
 * activator services. State lives in default shared preferences under integer keys, and onUpdate
 * only draws the icon from the stored speaker value and wires the tap. commitEditor saves edits
 * with apply when the platform has it and with commit otherwise.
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

public class CompletelySilentWidget2 extends AppWidgetProvider
{
  /**
   * Looked up once when the class loads; null means Editor has no apply method on this platform,
   * and every later save then uses commit.
   */
  private static final Method applyMethod = findApplyMethod();

  private static Method findApplyMethod()
  {
    try
    {
      return SharedPreferences.Editor.class.getMethod("apply");
    }
    catch(NoSuchMethodException unused)
    {
      return null;
    }
  }
  /**
   * Saves through apply when it was found; if the reflective call fails with one of the two caught
   * exceptions, control falls through to a blocking commit, so the edits are still written.
   */
  public static void commitEditor(SharedPreferences.Editor editor)
  {
    if(applyMethod != null)
    {
      try
      {
        applyMethod.invoke(editor);
        return;
      }
      catch (InvocationTargetException | IllegalAccessException ignored)
      {

      }
    }
    editor.commit();
  }

  public void onReceive(Context context, Intent intent)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    // Both values default to 0 when never stored and are read once here, so the toggle below acts
    // on the values from before this broadcast's writes.
    int speakerstate = preferences.getInt("speaker",0);
    int activatestate = preferences.getInt("activator",0);
    // AppWidgetProvider routes standard widget actions, such as updates, to onUpdate; the tap
    // intents built in this class carry no action and reach only the branch below.
    super.onReceive(context, intent);

    if(intent.getAction() == null)
    {
      // Only with activator state 1 are the widgets redrawn and the speaker flag flipped; with any
      // other value the flags below are still written and both services still start.
      if(activatestate == 1)
      {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Instances of the first widget class are looked up too, so a tap here also resets that
        // widget to the sound-on icon and re-wires its tap target.
        ComponentName thisWidget = new ComponentName(context, CompletelySilentWidget.class);
        ComponentName thisWidget2 = new ComponentName(context, CompletelySilentWidget2.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(thisWidget2);

        for(int widgetId : appWidgetIds)
        {
          RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
          remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_sound_on);
          // Request code 0 with FLAG_UPDATE_CURRENT means all instances of one widget class share
          // a single PendingIntent for that target class.
          remoteViews.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, new Intent(context, CompletelySilentWidget.class), PendingIntent.FLAG_UPDATE_CURRENT));
          appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        for(int widgetId2 : appWidgetIds2)
        {
          RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
          // Example: speaker 0 becomes 1 with the on icon and allowdonate set to 1; speaker 1
          // becomes 0 with the off icon; any other stored value leaves the keys and the icon
          // unchanged.
          if(speakerstate ==0)
          {
            editor.putInt("silent",0);
            editor.putInt("speaker",1);
            editor.putInt("allowdonate", 1);
            remoteViews2.setImageViewResource(R.id.imageButton1, R.drawable.icon_speaker_on);
          }
          else if(speakerstate == 1)
          {
            editor.putInt("silent",0);
            editor.putInt("speaker",0);
            remoteViews2.setImageViewResource(R.id.imageButton1, R.drawable.icon_speaker_off);
          }
          // Saved once per instance of this widget, but each pass writes the same values because
          // speakerstate was read before the loop, so two instances still flip the flag only once.
          commitEditor(editor);
          remoteViews2.setOnClickPendingIntent(R.id.imageButton1, PendingIntent.getBroadcast(context, 0, new Intent(context, CompletelySilentWidget2.class), PendingIntent.FLAG_UPDATE_CURRENT));
          appWidgetManager.updateAppWidget(widgetId2, remoteViews2);
        }
      }
      // Written on every no-action broadcast, whatever the activator state.
      editor.putInt("executebyapp",1);
      editor.putInt("ringing",0);
      commitEditor(editor);
      // Both activator services are started only after the edits above have been handed to
      // commitEditor.
      Intent serviceIntent = new Intent(context, CompletelySilentActivator.class);
      serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      serviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startService(serviceIntent);

      Intent serviceIntent2 = new Intent(context, CompletelySilentActivator2.class);
      serviceIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      serviceIntent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      serviceIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startService(serviceIntent2);
    }

    else
    {
      intent.setAction(null);
    }
  }

  /**
   * Draws only from stored state: no preference is written here.
   */
  public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A stored speaker value of 1 shows the on icon; 0, any other value, or no stored value shows
    // the off icon.
    int speakerstate = preferences.getInt("speaker", 0);
    ComponentName thisWidget = new ComponentName(context, CompletelySilentWidget2.class);
    // Redraws every instance of this class, not just the ids passed in; the passed ids only go
    // into the tap intent's extra.
    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
    for(int widgetId2 : allWidgetIds)
    {
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
      if(speakerstate == 1)
      {
        remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_speaker_on);
      }
      else
      {
        remoteViews.setImageViewResource(R.id.imageButton1, R.drawable.icon_speaker_off);
      }
      Intent intent = new Intent(context, CompletelySilentWidget2.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
      // Uses the same request code and flag as onReceive, so this PendingIntent replaces that one
      // and its extras become the passed ids.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT);
      remoteViews.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);
      appWidgetManager.updateAppWidget(widgetId2, remoteViews);
    }
  }
}
