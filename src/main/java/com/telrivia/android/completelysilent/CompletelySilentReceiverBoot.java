/*
 * Resets shared preference flags when its broadcast arrives, setting allowdonate and executebyapp
 * to 1 and activator and ringing to 0. It then starts the two activator services so that they act
 * on the stored mode. The edits are applied before the services start; apply updates the in-memory
 * preferences at once, so the services read the new values.
 */
package com.telrivia.android.completelysilent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentReceiverBoot extends BroadcastReceiver {
	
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
	 * Uses apply reflectively when it was found, and falls back to commit when apply is absent or
	 * the reflective call throws.
	 */
	public static void applyEditor(SharedPreferences.Editor editor) {
		if (applyMethod != null) {
	      try {
	        applyMethod.invoke(editor);
	        return;
	      } catch (InvocationTargetException unused) {
	        // fall through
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
		preferencesEditor.putInt("allowdonate", 1);
		preferencesEditor.putInt("activator", 0);
		preferencesEditor.putInt("ringing", 0);
		preferencesEditor.putInt("executebyapp", 1);
		CompletelySilentReceiverBoot.applyEditor(preferencesEditor);
        Intent serv = new Intent(context, CompletelySilentActivator.class);
        serv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serv.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        serv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The first activator is started before the second, each from its own intent.
        context.startService(serv);
        Intent serv2 = new Intent(context, CompletelySilentActivator2.class);
        serv2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serv2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        serv2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startService(serv2);
    }
}
