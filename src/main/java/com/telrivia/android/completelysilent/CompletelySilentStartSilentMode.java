/*
 * Handles its broadcast by reading "testmode". A value of 1 only shows a toast. Otherwise it
 * forces silent mode by setting silent to 1 and speaker to 0. It then flags the change as
 * app-made, clears ringing, saves, and starts both activator services so they apply the new mode.
 */
package com.telrivia.android.completelysilent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentStartSilentMode extends BroadcastReceiver {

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
		// Any value other than 1, including the default 0 for a missing key, takes the real path
		// below.
		int testmode = prefs.getInt("testmode", 0);
		// No modification will be done if testmode is activated
		if(testmode==1) {
			Toast toast = Toast.makeText(context,"CompletelySilentStartSilentMode - TimerStart Test", Toast.LENGTH_SHORT);
			toast.show();
		}
		// In the case we don't test the timer, our broadcast action must be executed
		else {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			// Force silent mode whatever it was before
			preferencesEditor.putInt("speaker", 0);
			preferencesEditor.putInt("silent", 1);
			preferencesEditor.putInt("executebyapp", 1);
			preferencesEditor.putInt("ringing", 0);
			// Applied before the services start, so they read the new values from the in-memory
			// preferences.
			CompletelySilentStartSilentMode.applyEditor(preferencesEditor);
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
}
