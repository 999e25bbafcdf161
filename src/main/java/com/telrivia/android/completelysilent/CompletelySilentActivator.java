/*
 * Switches the device between a silenced audio state and a restored normal state, driven by values
 * kept in the default SharedPreferences. applyAudioMode reads the chosen mode and saved levels,
 * steps each of seven audio streams down or up one level at a time, and records what it changed so
 * a later call can undo it. It also posts an ongoing status-bar notification describing the active
 * mode. Foreground status goes through methods looked up by reflection in onCreate, so the same
 * code runs whether the platform offers startForeground/stopForeground, only setForeground, or
 * neither. Preference writes go through applyOrCommit, which uses Editor.apply when the interface
 * has it and commit otherwise.
 */
package com.telrivia.android.completelysilent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Instance fields hold the reflected foreground methods, their reusable argument arrays and the
 * mode flags; onCreate and applyAudioMode write them and the notification helpers read them, so
 * state carries across calls on the same instance.
 */
public class CompletelySilentActivator extends Service {

	// ===========================================================
    // Final Fields
    // ===========================================================
	private static final Class[] setForegroundParamTypes = { Boolean.TYPE };
    /**
     * getMethod matches parameter types exactly, so the primitive Integer.TYPE is needed to find
     * startForeground(int, Notification); Integer.class would not match.
     */
    private static final Class[] startForegroundParamTypes = { Integer.TYPE, Notification.class };
    /**
     * Matches stopForeground(boolean), whose argument decides whether the foreground notification
     * is removed as well.
     */
    private static final Class[] stopForegroundParamTypes = { Boolean.TYPE }; 
    /**
     * Resolved once when the class loads; null when Editor has no apply method, which makes
     * applyOrCommit fall back to commit.
     */
    private static final Method applyMethod = findApplyMethod();
    
    // ===========================================================
    // Fields
    // ===========================================================
    
    static int appVersionCode = 0;
    
    /**
     * Read only in the silent branch of applyAudioMode: when true and volumes were already saved,
     * streams are lowered to 0 but not muted.
     */
    boolean volumeLocked = false;
    /**
     * Set true at the end of the silent branch and false at the start of the default branch;
     * package-private, so other code in this package can read it.
     */
    boolean completelySilentActive = false;

    /**
     * Assigned in applyAudioMode before showNotification runs; showNotification and
     * stopForegroundCompat dereference it on their fallback paths, so it must be set before either
     * is called.
     */
    NotificationManager notificationManager;
    
    /**
     * Milliseconds since boot from SystemClock.elapsedRealtime, so changes to the wall clock do
     * not affect it; stays 0 until the first mode switch.
     */
    long modeChangedAt = 0L;

    // ===========================================================
    // Service
    // ===========================================================
    
    public final IBinder binder = new ActivatorBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder object, created with the instance, is returned to every client that
        // binds.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // execute activator AsyncTask
        ActivatorTask activatorTask = new ActivatorTask(this);
        // The task gets a reference to this service; the empty array only satisfies the varargs
        // signature of execute.
        activatorTask.execute(new String[0]);
        
        // START_STICKY asks the system to recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent; the intent is only passed to super
        // here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both methods are looked up in one try block, so if either is missing the catch nulls
        // both, and they are always used as a pair.
        try {
            startForegroundMethod = 
            getClass().getMethod("startForeground", startForegroundParamTypes);
            stopForegroundMethod = 
            getClass().getMethod("stopForeground", stopForegroundParamTypes);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            stopForegroundMethod = null;
            startForegroundMethod = null;
        }
        // Looked up separately from the pair above; when absent it stays null, and the helpers
        // fall back to posting or cancelling notifications directly.
        try {
            setForegroundMethod =
            getClass().getMethod("setForeground", setForegroundParamTypes);
        } catch (NoSuchMethodException e) {
            setForegroundMethod = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    // ===========================================================
    // Methods
    // ===========================================================
    
	public static void applyOrCommit(Editor editor) {
        // Only use apply when it's available.
        if (applyMethod != null) {
            // Any failure inside apply falls through to commit on the same editor, so the pending
            // edits are still written.
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException e) {
                // fallthrough
            } catch (IllegalAccessException e) {
                // fallthrough
            }
        }   
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    } 

    private static Method findApplyMethod() {   
        try {
            // getMethod on the Editor interface returns its public apply() declaration when the
            // interface has one.
            return Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            // fallthrough
        }
        return null;
    }
    
    /**
     * Returns true only if the named package is installed and its application is enabled; as a
     * side effect it records that package's versionCode in the static appVersionCode.
     */
    public static boolean isAppEnabled(Context context, String strApp){
		boolean ret = false;
		try{
			// getPackageInfo throws NameNotFoundException for a package that is not installed; the
			// Throwable catch turns that, and any other failure, into false and leaves
			// appVersionCode unchanged.
			PackageInfo info = context.getPackageManager().getPackageInfo(strApp, 0);
            if (info != null) {
            	if (info.applicationInfo.enabled) {
                // appVersionCode is static, so it holds the version from the most recent
                // successful check across all instances.
                appVersionCode = info.versionCode;
                ret = true;
            	}
            }
		}catch(Throwable th){
			ret = false;
		}
		return ret;
	}

    // ===========================================================
    // Activator Tasks
    // ===========================================================

    void showNotification(int id, Notification notification, boolean b) {
    	// Each call first leaves foreground state: with stopForeground(true) the earlier
    	// foreground notification is removed too, and with neither method available cancelAll
    	// clears this app's notifications.
    	stopForegroundCompat(1, true);
    	// When b is false both foreground routes are skipped and the call only replaces the
    	// notification.
    	if (startForegroundMethod != null && b) {
            // The argument arrays are reused; their slots are overwritten right before each
            // invoke, and the id is boxed to match the int parameter.
            startForegroundArgs[0] = Integer.valueOf(id);
            startForegroundArgs[1] = notification;
            invokeReflective(startForegroundMethod, startForegroundArgs);
            return;
        }

        // setForeground only changes the service's priority and posts nothing, so notify must be
        // called separately.
        if (setForegroundMethod != null && b) {
            setForegroundArgs[0] = Boolean.TRUE;
            invokeReflective(setForegroundMethod, setForegroundArgs);
            notificationManager.notify(id, notification);
            return;
        }

        // Fallback: clears this app's notifications and posts the new one without any foreground
        // status.
        notificationManager.cancelAll();
        notificationManager.notify(id, notification);
	}
	
	/**
	 * Tries stopForeground(true), then setForeground(false), then cancelAll, using the first route
	 * available; b must be true for either reflective route.
	 */
	void stopForegroundCompat(int id, boolean b) {
		if (stopForegroundMethod != null && b) {
            stopForegroundArgs[0] = Boolean.TRUE;
            invokeReflective(stopForegroundMethod, stopForegroundArgs);
            return;
        }

        if (setForegroundMethod != null && b) {
            setForegroundArgs[0] = Boolean.FALSE;
            invokeReflective(setForegroundMethod, setForegroundArgs);
            return;
        }

        notificationManager.cancelAll();
	}
	
	/**
	 * Exceptions from the reflected call are discarded, so callers get no signal when a foreground
	 * call fails.
	 */
	void invokeReflective(Method method, Object[] objs) {
		try {
	        method.invoke(this, objs);
	    } catch (InvocationTargetException e) { } catch (IllegalAccessException e) { }
	}

    /**
     * Null when the platform lacks the method; onCreate sets all three, and applyAudioMode must
     * not run before that.
     */
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private Method setForegroundMethod;
    /**
     * Preallocated argument arrays sized to each method's parameter count, filled just before each
     * call.
     */
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    
    /**
     * Reads every setting first, shows a placeholder notification, applies speaker routing if
     * chosen, then either restores saved volumes (silent == 0) or saves and lowers them (silent ==
     * 1), and finally replaces the notification with one describing the mode.
     */
    public void applyAudioMode(boolean b) {
        // Get SharedPreferences object
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CompletelySilentActivator.this);
    	Editor editor = prefs.edit();

    	// silent selects the branch below: 0 restores sound, 1 silences; the default when unset is
    	// 0.
    	int silentmode = prefs.getInt("silent", 0);
    	int audiomode = prefs.getInt("audiomode", 0);
    	boolean audiobt = prefs.getBoolean("audiobt", false);
    	boolean audiosp = prefs.getBoolean("audiosp", false);
    	int speakermode = prefs.getInt("speaker", 0);
    	// putvalue acts as a flag: -1 means stream volumes were saved and are waiting to be
    	// restored, and 0 means nothing is pending.
    	int putvalue = prefs.getInt("putvalue", 0);
    	// putvalue2 plays the same role for the saved audio mode, speakerphone and Bluetooth SCO
    	// state.
    	int putvalue2 = prefs.getInt("putvalue2", 0);

    	// Levels saved by the silent branch, one per stream; 7777 is only the fallback for a key
    	// that has never been written.
    	int alarm_f = prefs.getInt("STREAM_ALARM", 7777);
    	int dtmf_f = prefs.getInt("STREAM_DTMF", 7777);
    	int music_f = prefs.getInt("STREAM_MUSIC", 7777);
    	int notification_f = prefs.getInt("STREAM_NOTIFICATION", 7777);
    	int ring_f = prefs.getInt("STREAM_RING", 7777);
    	int system_f = prefs.getInt("STREAM_SYSTEM", 7777);
    	int voice_f = prefs.getInt("STREAM_VOICE_CALL", 7777);

    	int autosystemmode = prefs.getInt("autosystemmode", 0);
    	int autosilentmode = prefs.getInt("autosilentmode", 0);
    	int tempautosystemmode = prefs.getInt("tempautosystemmode", 0);

    	int vibrate = prefs.getInt("vibrate", 0);

    	// The schedule times are only formatted into the notification text here; defaults are
    	// 05:00 and 23:00.
    	int autosystemhour = prefs.getInt("autosystemmodestarthour", 5);
    	int autosystemminute = prefs.getInt("autosystemmodestartminute", 0);
    	int autosilenthour = prefs.getInt("autosilentmodestarthour", 23);
    	int autosilentminute = prefs.getInt("autosilentmodestartminute", 0);

    	// licensecode defaults to 1 and is forced to 0 when pleaseupdate exceeds 10, e.g.
    	// pleaseupdate 11 gives 0, which selects the free-version texts below.
    	int licensecode = prefs.getInt("licensecode", 1);
    	int pleaseupdate = prefs.getInt("pleaseupdate", 1);
    	
    	if (pleaseupdate > 10) {
    		licensecode = 0;
    	}
    	
    	// Make status in preferences plugin active
    	editor.putInt("activator", 1);
    	// apply updates the in-memory preferences at once, so later reads from prefs already see
    	// activator = 1.
    	applyOrCommit(editor);
    	
    	// Status bar notification
    	notificationManager = (NotificationManager) CompletelySilentActivator.this.getSystemService(NOTIFICATION_SERVICE);
    	// Icon precedence: timer flag first, then speaker, then silent mode; e.g.
    	// tempautosystemmode 1 with speaker 1 shows the timer icon.
    	int appIcon = R.drawable.icon_sound_on;
    	if (tempautosystemmode == 1){
    		appIcon = R.drawable.icon_sound_off_timer;
    	} else if (speakermode == 1){
    		appIcon = R.drawable.icon_speaker_on;
    	} else if (silentmode == 0){
    		appIcon = R.drawable.icon_sound_on;
        } else if (silentmode == 1){
        	appIcon = R.drawable.icon_sound_off;
        }
   	 	// The placeholder has no ticker and a when of 0, and it is shown before the volume ramps
   	 	// below, which can take seconds.
   	 	Notification notification = new Notification(appIcon, null, 0);
   	 	Context contextNotif = getApplicationContext();
   	 	Intent intentDummy = new Intent();
   	 	// setLatestEventInfo needs a content intent, so one is built from an empty Intent.
   	 	PendingIntent contentIntent = PendingIntent.getActivity(contextNotif, 0, intentDummy, 0);
        // Ongoing plus no-clear keeps the notification from being dismissed by the user's clear
        // action.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
   	 	notification.setLatestEventInfo(contextNotif, "", "", contentIntent);
   	 	// Uses id 1, the same id as the final notification, so the final one replaces this
   	 	// placeholder.
   	 	showNotification(1, notification, true);
        
        // Get notificationManager and audioManager instance
    	notificationManager = (NotificationManager) CompletelySilentActivator.this.getSystemService(NOTIFICATION_SERVICE);
    	AudioManager audioManager = (AudioManager) CompletelySilentActivator.this.getSystemService(Context.AUDIO_SERVICE);

    	// All four are assigned in both arms of the speaker check, so they are always set before
    	// the mode branches read them.
    	String contentText;
    	String tickerText;
    	String contentTitle;
    	int notifIcon;

        //set Audio Mode Normal for changes took place
    	if (speakermode == 1) {
			// Speaker mode clears the timer flag, since the icon logic above gives that flag
			// priority.
			editor.putInt("tempautosystemmode", 0);
			applyOrCommit(editor);

			// Saves the current routing only once; putvalue2 = -1 stops a repeated call from
			// overwriting the original state with the speaker state set below.
			if (putvalue2 != -1) {
				editor.putInt("audiomode", audioManager.getMode());
				editor.putBoolean("audiobt", audioManager.isBluetoothScoOn());
				editor.putBoolean("audiosp", audioManager.isSpeakerphoneOn());
				editor.putInt("putvalue2", -1);
				applyOrCommit(editor);
				
				// Re-reads the values just stored, because the in-memory preferences reflect the
				// edit once apply or commit returns.
				audiomode = prefs.getInt("audiomode", 0);
        		audiobt = prefs.getBoolean("audiobt", false);
        		audiosp = prefs.getBoolean("audiosp", false);
        		putvalue2 = prefs.getInt("putvalue2", 0);
			}
			
			// Bluetooth SCO is turned off before the speakerphone is turned on and the mode is
			// switched to MODE_IN_CALL.
			audioManager.setBluetoothScoOn(false);
			audioManager.setSpeakerphoneOn(true);
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			
			// Both arms set the same texts and icon; only the title suffix depends on the license
			// check.
			if (isAppEnabled(CompletelySilentActivator.this, "com.telrivia.android.completelysilent.donate") && licensecode == 1){
				contentTitle = "Speaker Phone active"+".";
        		contentText = "All volume use default system setting.\nTouch to change mode.";
        		tickerText = "Speaker Phone has started.\n" + "All volume use default system setting.\n";
        		notifIcon = R.drawable.icon_speaker_on;
       	 	} else {
       	 		contentTitle = "Speaker Phone active"+" (Free Version).";
        		contentText = "All volume use default system setting.\nTouch to change mode.";
        		tickerText = "Speaker Phone has started.\n" + "All volume use default system setting.\n";
        		notifIcon = R.drawable.icon_speaker_on;
			}
		} else {
			// Empty texts and the sound-on icon when speaker mode is off; the mode branches below
			// overwrite them.
			contentText = "";
			tickerText = "";
			contentTitle = "";
			notifIcon = R.drawable.icon_sound_on;
		}
    	// Default mode: clears the timer flag, records the switch time and restores any state
    	// saved by an earlier silent call.
    	if (silentmode == 0) {
			editor.putInt("tempautosystemmode", 0);
			applyOrCommit(editor);

			completelySilentActive = false;
			modeChangedAt = SystemClock.elapsedRealtime();
			
			// Routing is restored only when speaker mode is off; in speaker mode the speaker
			// routing applied above is kept.
			if (speakermode == 0) {
				notifIcon = R.drawable.icon_sound_on;
				tickerText = "Default System has started.\n" + "All volume use default system setting.\n";
				contentText = "All volume use default system setting.\nTouch to change mode.";
				if (isAppEnabled(CompletelySilentActivator.this, "com.telrivia.android.completelysilent.donate") && licensecode == 1){
					contentTitle = "Default System active"+".";
	       	 	} else {
	       	 		contentTitle = "Default System active"+" (Free Version).";
				}
				
				// A nonzero putvalue2 means routing was saved; it is restored and the flag reset
				// to 0 so it is not restored twice.
				if (putvalue2 != 0) {
					audioManager.setSpeakerphoneOn(audiosp);
					audioManager.setBluetoothScoOn(audiobt);
					audioManager.setMode(audiomode);
					
					editor.putInt("putvalue2", 0);
					applyOrCommit(editor);
				}
			}

			// A nonzero putvalue means saved volumes are waiting to be restored.
			if (putvalue != 0) {
				// Every stream is set to 0 first so the ramp below starts from a known level.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
				
    			// The pause separates the zeroing from the unmute calls that follow.
    			try { Thread.sleep(150); } catch (InterruptedException e) {}

    			audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
    			audioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
    			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
    			audioManager.setStreamMute(AudioManager.STREAM_RING, false);
    			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
				// The ringer returns to normal only after all streams are unmuted.
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				
				// Raise volumes step by step back to the saved levels
				while ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) < alarm_f)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_DTMF) < dtmf_f)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < music_f)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) < notification_f)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_RING) < ring_f)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) < system_f)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < voice_f)
				){
					// Every 150 ms each stream below its saved level goes up by one; e.g. alarm
					// saved at 6 starting from 0 takes 6 passes, about 0.9 s, and the loop runs
					// until every stream reaches its target.
					try { Thread.sleep(150); } catch (InterruptedException e) {}
					
					if ( audioManager.getStreamVolume(AudioManager.STREAM_ALARM) < alarm_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM
											, audioManager.getStreamVolume(AudioManager.STREAM_ALARM)+1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_DTMF) < dtmf_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_DTMF
									, audioManager.getStreamVolume(AudioManager.STREAM_DTMF)+1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < music_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC
									, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) < notification_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION
										, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_RING) < ring_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING
									, audioManager.getStreamVolume(AudioManager.STREAM_RING)+1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) < system_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM
									, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)+1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)< voice_f) {
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
										, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)+1, 0);
					}
				}
				// A final exact set leaves each stream at its saved level after the ramp.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarm_f, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, dtmf_f, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, music_f, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notification_f, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, ring_f, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, system_f, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voice_f, 0);
				
				// Clearing the flag makes the next silent call save fresh levels.
				editor.putInt("putvalue", 0);
				applyOrCommit(editor);
			} else {
    			// Without saved volumes the streams are only unmuted and their levels are left as
    			// they are.
    			audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
    			audioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
    			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
    			audioManager.setStreamMute(AudioManager.STREAM_RING, false);
    			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
			}
		} else if (silentmode == 1) {
        	// The timer icon replaces the plain silent icon when tempautosystemmode is 1; in
        	// silent mode this also overrides the speaker icon and title.
        	notifIcon = R.drawable.icon_sound_off;
        	if (tempautosystemmode == 1) notifIcon = R.drawable.icon_sound_off_timer;

			if(isAppEnabled(CompletelySilentActivator.this, "com.telrivia.android.completelysilent.donate") && licensecode == 1){
				contentTitle = "Completely Silent active"+".";
       	 	} else {
       	 		contentTitle = "Completely Silent active"+" (Free Version).";
			}
			
			// Saves levels only when none are pending: the first silent call sees 0 and saves,
			// while a second sees -1 and skips, so the restore still uses the original levels.
			if (putvalue != -1) {
				// Save current volumes before silencing
				editor.putInt("STREAM_ALARM", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
				editor.putInt("STREAM_DTMF", audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
				editor.putInt("STREAM_MUSIC", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				editor.putInt("STREAM_NOTIFICATION", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
				editor.putInt("STREAM_RING", audioManager.getStreamVolume(AudioManager.STREAM_RING));
				editor.putInt("STREAM_SYSTEM", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
				editor.putInt("STREAM_VOICE_CALL", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
				// The flag is written before the ramp, so the lowered levels never replace the
				// saved ones.
				editor.putInt("putvalue", -1);
				applyOrCommit(editor);
				
				// Every 25 ms each stream above 1 drops by one; e.g. music at 15 and ring at 7
				// need 14 passes, about 350 ms, with ring reaching 1 after 6.
				while ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_DTMF) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 1)
				){
					try { Thread.sleep(25); } catch (InterruptedException e) {}
					
					if ( audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM
											, audioManager.getStreamVolume(AudioManager.STREAM_ALARM)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_DTMF) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_DTMF
									, audioManager.getStreamVolume(AudioManager.STREAM_DTMF)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC
									, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION
										, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_RING) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING
									, audioManager.getStreamVolume(AudioManager.STREAM_RING)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM
									, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)> 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
										, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)-1, 0);
					}
				}
				// The ramp stops at 1, so every stream is then set to 0 explicitly.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
				
				// The vibrate setting picks vibrate or silent ringer mode.
				if (vibrate == 1) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
				
				// Muting after zeroing keeps the streams silent even if their volume is raised
				// later.
				audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
				audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
				audioManager.setStreamMute(AudioManager.STREAM_RING, true);
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
			} else if (!volumeLocked) {
				// Same ramp, zeroing, ringer change and mute as the first-time path, without
				// saving the already-lowered levels.
				while ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_DTMF) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 1)
				){
					try { Thread.sleep(25); } catch (InterruptedException e) {}
					
					if ( audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM
											, audioManager.getStreamVolume(AudioManager.STREAM_ALARM)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_DTMF) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_DTMF
									, audioManager.getStreamVolume(AudioManager.STREAM_DTMF)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC
									, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION
										, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_RING) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING
									, audioManager.getStreamVolume(AudioManager.STREAM_RING)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM
									, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)> 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
										, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)-1, 0);
					}
				}
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
				
				if (vibrate == 1) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
				
				audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
				audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
				audioManager.setStreamMute(AudioManager.STREAM_RING, true);
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
			} else {
				// Volume locked: lower volumes without muting the streams
				while ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_DTMF) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1)
					|| (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 1)
				){
					try { Thread.sleep(25); } catch (InterruptedException e) {}
					
					if ( audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM
											, audioManager.getStreamVolume(AudioManager.STREAM_ALARM)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_DTMF) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_DTMF
									, audioManager.getStreamVolume(AudioManager.STREAM_DTMF)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC
									, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION
										, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_RING) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING
									, audioManager.getStreamVolume(AudioManager.STREAM_RING)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) > 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM
									, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)-1, 0);
					}
					if ( audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)> 1) {
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL
										, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)-1, 0);
					}
				}
				// The locked path ends like the others, including the ringer change, but never
				// calls setStreamMute, so the streams stay at 0 unmuted.
				audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
				
				if (vibrate == 1) {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				} else {
					audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				}
			}
			
			//set Audio Mode Normal for changes took place
			if (putvalue2 != -1) {
				// Routing is saved once, as in speaker mode, then the speakerphone and Bluetooth
				// SCO are turned off; the audio mode itself is left unchanged.
				editor.putInt("audiomode", audioManager.getMode());
				editor.putBoolean("audiosp", audioManager.isSpeakerphoneOn());
				editor.putBoolean("audiobt", audioManager.isBluetoothScoOn());
				editor.putInt("putvalue2", -1);
				applyOrCommit(editor);
				
				audioManager.setSpeakerphoneOn(false);
				audioManager.setBluetoothScoOn(false);
			}
			
			// completelySilentActive and modeChangedAt are set only after all volume work is done.
			completelySilentActive = true;
			modeChangedAt = SystemClock.elapsedRealtime();
			// The silent branch sets only the body and ticker here; its title was chosen at the
			// start of the branch.
			contentText = "All sounds completely silence, include Alarm.\n"+"Touch to change mode.";
			tickerText = "Completely Silent has started.\n"+"All sounds silence, include Alarm.\n";
		}

    	// Final status bar notification for the selected mode
    	String tickerTextFull = isAppEnabled(CompletelySilentActivator.this, "com.telrivia.android.completelysilent.donate") && licensecode == 1
    			? tickerText + "Donate Version.\n"
    			: tickerText + "Free Version.\n";
    	// The ticker gains a version suffix using the same license test as the titles.
    	Notification notificationMode = new Notification(notifIcon, tickerTextFull, 0);
    	Context contextMode = getApplicationContext();
    	// A flag equal to 1 reads as on; any other value reads as off.
    	String autosystemstatus = autosystemmode == 1 ? "on." : "off.";
    	String autosilentstatus = autosilentmode == 1 ? "on." : "off.";
    	String modeText = contentText + "\nAuto Default System Mode ";
    	// Hours and minutes below 10 get a leading zero: 5 and 0 give "05:00", while 23 and 30
    	// give "23:30".
    	modeText = (autosystemhour < 10 ? modeText + "0" : modeText) + autosystemhour + ":";
    	modeText = (autosystemminute < 10 ? modeText + "0" : modeText) + autosystemminute + " is " + autosystemstatus;
    	modeText = modeText + "\nAuto Completely Silent Mode ";
    	modeText = (autosilenthour < 10 ? modeText + "0" : modeText) + autosilenthour + ":";
    	modeText = (autosilentminute < 10 ? modeText + "0" : modeText) + autosilentminute + " is " + autosilentstatus;
    	// Tapping the final notification starts the CompletelySilentSelector activity.
    	PendingIntent selectorIntent = PendingIntent.getActivity(contextMode, 0,
    			new Intent(this, CompletelySilentSelector.class), 0);
    	notificationMode.flags |= Notification.FLAG_ONGOING_EVENT;
    	notificationMode.flags |= Notification.FLAG_NO_CLEAR;
    	// The body text spans several lines: the mode text, then both schedule lines.
    	notificationMode.setLatestEventInfo(contextMode, contentTitle, modeText, selectorIntent);
    	// Replaces the placeholder, since both use id 1.
    	showNotification(1, notificationMode, true);

    	// executebyapp is reset to 0 after every run, once the final notification is posted.
    	editor.putInt("executebyapp", 0);
    	applyOrCommit(editor);
    }
    
}
