/*
 * Watches phone state broadcasts. When the state becomes idle, it clears the "ringing" flag. If
 * speaker mode is stored as on, it also restarts the first activator service six seconds later
 * through a Handler. The ringing state and all other states change nothing, and broadcasts without
 * an action are ignored.
 */
package com.telrivia.android.completelysilent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentReceiverPhone extends BroadcastReceiver {
	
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
	        // fall through
	      } catch (IllegalAccessException unused) {
	        // fall through
	      }
	    }
	    editor.commit();
	  }
	
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Intents without an action are dropped before any preference is read.
		if(intent.getAction() != null) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	SharedPreferences.Editor preferencesEditor = prefs.edit();
        	// Read before ringing is cleared; only a stored value of exactly 1 schedules the
        	// restart below.
        	int backupspeaker = prefs.getInt("speaker", 0);
        	if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
        		// The "state" extra is compared with the TelephonyManager state constants, and
        		// only the idle state writes anything.
        		if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
        			preferencesEditor.putInt("ringing", 0);
        			CompletelySilentReceiverPhone.applyEditor(preferencesEditor);
                	if(backupspeaker==1) {
                		// Start the activator service again
                		Intent serv = new Intent(context, CompletelySilentActivator.class);
		                serv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                serv.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                serv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                // The Handler is bound to the thread running onReceive, and the runnable
		                // starts the service once, 6000 ms after the idle state was seen.
		                new Handler().postDelayed(new Runnable() {
		                	@Override
		                	public void run() {
		                		context.startService(serv);
		                	}
		                }, 6000);
                	}
                } 
        		else if(intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                	// Nothing is done while ringing
                }
        	}
		}
    }
}
