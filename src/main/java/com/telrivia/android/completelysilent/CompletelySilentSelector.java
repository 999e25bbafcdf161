/*
 * Lets the user toggle silent mode or speaker mode, open the settings activity, or set a temporary
 * timer for silent mode. Each toggle writes "silent" and "speaker" so that at most one is 1
 * afterwards. applySelection then stores the timer end time if the box is checked, flags the
 * change as app-made, clears ringing, starts both activator services and finishes. onCreate reads
 * the stored state to set the icons, and while a timed silent mode runs it turns the stored end
 * time back into the remaining time on the picker. tempHour and tempMinute start at 0 and hold the
 * timer duration that onClick and applySelection read; the picker's listener is given this
 * activity.
 */
package com.telrivia.android.completelysilent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TimePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CompletelySilentSelector extends Activity implements View.OnClickListener {

	ImageView soundButton;
	ImageView speakerButton;
	ImageView settingsButton;
	CheckBox tempCheckBox;
	TimePicker tempTimePicker;
	/**
	 * Duration in hours on the timer; together with a tempMinute of 0 it means no duration was
	 * chosen.
	 */
	int tempHour = 0;
	int tempMinute = 0;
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
	
	public void applySelection() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		// Store the end time of the temporary mode when the timer is checked
		if (tempCheckBox.isChecked()) {
			// The current time of day is taken on the GMT clock through the Date getters; onCreate
			// reads the stored end time back on the same clock.
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));		
			int currentHour = calendar.getTime().getHours();
			int currentMinute = calendar.getTime().getMinutes();
			// Adds the duration to the current time and wraps the result. Example: now 22:50 plus
			// 1:20 gives 23:70; the minutes wrap to 10 and carry the hour to 24, the hours wrap to
			// 0, and 0:10 is stored.
			tempHour = tempHour + currentHour;
			tempMinute = tempMinute + currentMinute;
			if (tempMinute>59) {
				tempMinute = tempMinute-60; 
				tempHour = tempHour + 1; 
			}
			if (tempHour > 23) {
				tempHour = tempHour-24;
			}
			preferencesEditor.putInt("tempautosystemmodestarthour", tempHour);
			preferencesEditor.putInt("tempautosystemmodestartminute", tempMinute);
			// The same editor is applied again below with more edits, so these keys are written
			// twice.
			CompletelySilentSelector.applyEditor(preferencesEditor);
		}
		// Flags the change as app-made and clears ringing before the services start.
		preferencesEditor.putInt("executebyapp", 1);
		preferencesEditor.putInt("ringing", 0);
		CompletelySilentSelector.applyEditor(preferencesEditor);
		Intent serv = new Intent(this, CompletelySilentActivator.class);
		serv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		serv.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		serv.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startService(serv);
		Intent serv2 = new Intent(this, CompletelySilentActivator2.class);
		serv2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		serv2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		serv2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startService(serv2);
		finish();		
	}

	@Override
	public void onClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		int backupspeaker = prefs.getInt("speaker", 0);
		int backupsilent = prefs.getInt("silent", 0);

		switch (v.getId()) {

		case R.id.imageSelector1 :
			// Toggles silent mode; turning it on also sets allowdonate to 1, and speaker is set to
			// 0 either way so the two modes are never both on.
			if(backupsilent==1){
				preferencesEditor.putInt("silent", 0);
			}
			else {
				preferencesEditor.putInt("silent", 1);
				preferencesEditor.putInt("allowdonate", 1);
			}
			preferencesEditor.putInt("speaker", 0);
			CompletelySilentSelector.applyEditor(preferencesEditor);
			applySelection();
			break;

		case R.id.imageSelector2 : 
			// Mirror of the silent toggle: turning speaker on sets allowdonate, and silent is set
			// to 0 either way.
			if(backupspeaker==1){
				preferencesEditor.putInt("speaker", 0);
			}
			else {
				preferencesEditor.putInt("speaker", 1);
				preferencesEditor.putInt("allowdonate", 1);
			}
			preferencesEditor.putInt("silent", 0);
			CompletelySilentSelector.applyEditor(preferencesEditor);
			applySelection();
			break;

		case R.id.imageSelector3 : 
			// Opens the settings activity and closes this one.
			Intent i = new Intent(this,CompletelySilentActivity.class);
			startActivity(i);
			finish();
			break;


		case R.id.checkBoxTemp : 
			// Checking the box with a zero duration unchecks it again and keeps the temporary mode
			// at 0; a nonzero duration turns the temporary mode on and switches the sound icon to
			// its timer variant.
			if (tempCheckBox.isChecked()) {
				// If no time was set/modified
				if((tempHour==0)&&(tempMinute==0)) {
					// Checkbox reset
					tempCheckBox.setChecked(false);
					preferencesEditor.putInt("tempautosystemmode", 0);
					CompletelySilentSelector.applyEditor(preferencesEditor);
				}
				else {
					soundButton.setImageResource(R.drawable.icon_sound_off_timer);
					preferencesEditor.putInt("tempautosystemmode", 1);
					CompletelySilentSelector.applyEditor(preferencesEditor);
					new SelectorSoundTimer(this, 500, 500).start();				
				}
			}
			else {
				soundButton.setImageResource(R.drawable.icon_sound_off);
				preferencesEditor.putInt("tempautosystemmode", 0);
				CompletelySilentSelector.applyEditor(preferencesEditor);
				new SelectorBackupSoundTimer(this, 500, 500).start();	
			}			
			break;

		} // End Switch
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selector_layout);
		soundButton = (ImageView) findViewById(R.id.imageSelector1);
		soundButton.setOnClickListener(this);
		speakerButton = (ImageView) findViewById(R.id.imageSelector2);
		speakerButton.setOnClickListener(this);
		settingsButton = (ImageView) findViewById(R.id.imageSelector3);
		settingsButton.setOnClickListener(this);
		tempCheckBox = (CheckBox) findViewById(R.id.checkBoxTemp);
		tempCheckBox.setOnClickListener(this);
		// Always starts unchecked; the stored state below may check it again.
		tempCheckBox.setChecked(false);	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		int backupspeaker = prefs.getInt("speaker", 0);
		int backupsilent = prefs.getInt("silent", 0);
		int backuptempautosystemmode = prefs.getInt("tempautosystemmode", 0);
		int backuptempautosystemmodestarthour = prefs.getInt("tempautosystemmodestarthour", 0);
		int backuptempautosystemmodestartminute = prefs.getInt("tempautosystemmodestartminute", 0);
		tempTimePicker = (TimePicker) findViewById(R.id.timePickerTemp);
		tempTimePicker.setIs24HourView(true);
		
		// A running timer is shown only while silent mode is on; in every other case the three
		// temporary mode keys are reset to 0.
		if (backupsilent==1) {
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));		
			int hour = calendar.getTime().getHours();
			int minute = calendar.getTime().getMinutes();
								
			if(backuptempautosystemmode==1) {
				
				tempCheckBox.setChecked(true);
				// Convert the stored end time into the remaining hours/minutes
				if(backuptempautosystemmodestartminute<minute) {
					backuptempautosystemmodestartminute = backuptempautosystemmodestartminute + 60;
					backuptempautosystemmodestarthour = backuptempautosystemmodestarthour - 1;
				}
				if(backuptempautosystemmodestarthour<hour) {
					backuptempautosystemmodestarthour = backuptempautosystemmodestarthour + 24;
				}	
				tempTimePicker.setCurrentHour(backuptempautosystemmodestarthour-hour);
				tempTimePicker.setCurrentMinute(backuptempautosystemmodestartminute-minute);				
			}
			else {
				tempCheckBox.setChecked(false);
				tempTimePicker.setCurrentHour(0);
				tempTimePicker.setCurrentMinute(0);
				// Clear any previous temporary mode
				preferencesEditor.putInt("tempautosystemmodestarthour", 0);
				preferencesEditor.putInt("tempautosystemmodestartminute", 0);
				preferencesEditor.putInt("tempautosystemmode", 0);
				CompletelySilentSelector.applyEditor(preferencesEditor);
			}		
			
		}
		else {
			tempCheckBox.setChecked(false);
			tempTimePicker.setCurrentHour(0);
			tempTimePicker.setCurrentMinute(0);
			// Clear any previous temporary mode
			preferencesEditor.putInt("tempautosystemmodestarthour", 0);
			preferencesEditor.putInt("tempautosystemmodestartminute", 0);
			preferencesEditor.putInt("tempautosystemmode", 0);
			CompletelySilentSelector.applyEditor(preferencesEditor);
		}
		// Registered only after the initial picker values are set, so those programmatic changes
		// are never reported to it.
		tempTimePicker.setOnTimeChangedListener(new SelectorTimeListener(this));
		
		if (backupsilent==1) {
			if(backuptempautosystemmode==1) {
				soundButton.setImageResource(R.drawable.icon_sound_off_timer);
			}
			else {
				soundButton.setImageResource(R.drawable.icon_sound_off);
			}
			// While silent mode is on, the timer controls are locked, so a duration can only be
			// chosen before silent mode is turned on.
			tempTimePicker.setEnabled(false);
			tempCheckBox.setEnabled(false);
		}
		else {
			soundButton.setImageResource(R.drawable.icon_sound_on);
			tempTimePicker.setEnabled(true);
			tempCheckBox.setEnabled(true);
		}
		if (backupspeaker==1) {
			speakerButton.setImageResource(R.drawable.icon_speaker_on);
		}
		else {
			speakerButton.setImageResource(R.drawable.icon_speaker_off);
		}
	}

}
