/*
 * Settings screen for the automatic system and silent mode start times and for the vibrate and
 * camera-shutter options. onCreate loads the stored values into fields and widgets, checkbox
 * clicks update those fields, and onDestroy writes them back to the shared preferences. When
 * executeOnExit is true at destroy time, it also starts both activator services to apply the
 * settings. The back key asks for confirmation, and the menu key opens the donate screen.
 */
package com.telrivia.android.completelysilent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentActivity extends Activity implements View.OnClickListener {
	/**
	 * Uses the same reflective apply()/commit() choice as the activator service.
	 */
	private static final Method applyMethod = findApplyMethod();

	@SuppressLint("NewApi")
	private static Method findApplyMethod() {
		Method applyMethod = null;

		try {
			applyMethod = SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException e) {
		}

		return applyMethod;
	}

	// Uses apply() when available, otherwise falls back to commit()
	public static void applyEditor(final SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException e) {
			} catch (IllegalAccessException e) {
			}
		}
		editor.commit();
	}

	CheckBox systemModeCheckBox;
	CheckBox silentModeCheckBox;
	CheckBox vibrateCheckBox;
	CheckBox cameraShutterCheckBox;

	TextView donationText;
	TextView donationText2;

	TimePicker systemModeTimePicker;
	TimePicker silentModeTimePicker;

	/**
	 * Read in onDestroy; when true, destroying the screen also launches both activators.
	 */
	boolean executeOnExit = false;
	boolean backPressed = false;

	/**
	 * Working copies of the stored settings; each is 1 for on and 0 for off, and onDestroy
	 * persists them.
	 */
	int autoSystemMode = 0;
	int autoSilentMode = 0;
	int vibrate = 0;
	int cameraShutter = 0;
	int smoothRinging = 0;

	int systemModeStartHour = 0;
	int systemModeStartMinute = 0;
	int silentModeStartHour = 0;
	int silentModeStartMinute = 0;

	/**
	 * Returns true only for an installed, enabled package, and false on any failure. Unlike the
	 * service's version, it records no version code.
	 */
	public static boolean isPackageEnabled(Context context, String packageName) {
		PackageManager pm = null;
		boolean enabled = false;

		try {
			pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(packageName, 0);

			if (info != null && info.applicationInfo.enabled) {
				enabled = true;
			}
		} catch (Throwable e) {
		}
		return enabled;
	}

	@Override
	public void onClick(View v) {
		// The cases have no break, so a click on checkBox1 rereads all four checkboxes, checkBox2
		// rereads the last three, and so on. Each field becomes 1 when its box is checked and 0
		// otherwise.
		switch (v.getId()) {
		case R.id.checkBox1:
			if (systemModeCheckBox.isChecked()) {
				if (isPackageEnabled(this, "com.telrivia.android.completelysilent"))
					autoSystemMode = 1;
				else
					autoSystemMode = 1;
			} else {
				autoSystemMode = 0;
			}
		case R.id.checkBox2:
			if (silentModeCheckBox.isChecked()) {
				if (isPackageEnabled(this, "com.telrivia.android.completelysilent"))
					autoSilentMode = 1;
				else
					autoSilentMode = 1;
			} else {
				autoSilentMode = 0;
			}
		case R.id.checkBox4:
			if (cameraShutterCheckBox.isChecked()) {
				if (isPackageEnabled(this, "com.telrivia.android.completelysilent"))
					cameraShutter = 1;
				else
					cameraShutter = 1;
			} else {
				cameraShutter = 0;
			}

		case R.id.checkBox3:
			if (vibrateCheckBox.isChecked()) {
				if (isPackageEnabled(this, "com.telrivia.android.completelysilent"))
					vibrate = 1;
				else
					vibrate = 1;
			} else {
				vibrate = 0;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		autoSystemMode = prefs.getInt("autosystemmode", 0);
		autoSilentMode = prefs.getInt("autosilentmode", 0);
		int silent = prefs.getInt("silent", 0);
		vibrate = prefs.getInt("vibrate", 0);
		cameraShutter = prefs.getInt("camerashutter", 0);
		systemModeStartHour = prefs.getInt("autosystemmodestarthour", 5);
		systemModeStartMinute = prefs.getInt("autosystemmodestartminute", 0);
		silentModeStartHour = prefs.getInt("autosilentmodestarthour", 23);
		silentModeStartMinute = prefs.getInt("autosilentmodestartminute", 0);
		int licenseCode = prefs.getInt("licensecode", 1);
		smoothRinging = prefs.getInt("smoothringing", 0);
		int pleaseUpdatep = prefs.getInt("pleaseupdate", 1);

		// Mirrors the service: an update counter above 10 withdraws the donation thank-you text.
		if (pleaseUpdatep > 10)
			licenseCode = 0;

		if (isPackageEnabled(this, "com.telrivia.android.completelysilent.donate") && licenseCode == 1) {
			donationText = (TextView) findViewById(R.id.donation);
			donationText.setText("DONATE VERSION\n--- Thank you for your donation ---");

			donationText2 = (TextView) findViewById(R.id.donation2);
			donationText2.setText("DONATE VERSION\n--- Thank you for your donation ---\n");
		}

		systemModeTimePicker = ((TimePicker) findViewById(R.id.timePicker1));
		systemModeTimePicker.setIs24HourView(true);
		systemModeTimePicker.setCurrentHour(systemModeStartHour);
		systemModeTimePicker.setCurrentMinute(systemModeStartMinute);
		systemModeTimePicker.setOnTimeChangedListener(new ActivityStartTimeListener(this));

		silentModeTimePicker = ((TimePicker) findViewById(R.id.timePicker2));
		silentModeTimePicker.setIs24HourView(true);
		silentModeTimePicker.setCurrentHour(silentModeStartHour);
		silentModeTimePicker.setCurrentMinute(silentModeStartMinute);
		silentModeTimePicker.setOnTimeChangedListener(new ActivityEndTimeListener(this));

		systemModeCheckBox = ((CheckBox) findViewById(R.id.checkBox1));
		systemModeCheckBox.setOnClickListener(this);
		if (autoSystemMode == 1)
			systemModeCheckBox.setChecked(true);
		silentModeCheckBox = ((CheckBox) findViewById(R.id.checkBox2));
		silentModeCheckBox.setOnClickListener(this);
		if (autoSilentMode == 1)
			silentModeCheckBox.setChecked(true);

		// Replaces the value just read, so onDestroy writes 0 unless the field changes in between.
		smoothRinging = 0;

		cameraShutterCheckBox = ((CheckBox) findViewById(R.id.checkBox4));
		cameraShutterCheckBox.setOnClickListener(this);
		if (cameraShutter == 1)
			cameraShutterCheckBox.setChecked(true);

		vibrateCheckBox = ((CheckBox) findViewById(R.id.checkBox3));
		vibrateCheckBox.setOnClickListener(this);
		if (vibrate == 1)
			vibrateCheckBox.setChecked(true);

		// Vibrate cannot be toggled while silent mode is active.
		if (silent == 1) {
			vibrateCheckBox.setEnabled(false);
		} else {
			vibrateCheckBox.setEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt("autosystemmode", autoSystemMode);
		editor.putInt("autosilentmode", autoSilentMode);
		editor.putInt("vibrate", vibrate);
		editor.putInt("camerashutter", cameraShutter);
		editor.putInt("smoothringing", smoothRinging);

		editor.putInt("autosystemmodestarthour", systemModeStartHour);
		editor.putInt("autosystemmodestartminute", systemModeStartMinute);
		editor.putInt("autosilentmodestarthour", silentModeStartHour);
		editor.putInt("autosilentmodestartminute", silentModeStartMinute);
		editor.putInt("allowdonate", 1);
		applyEditor(editor);

		// executebyapp marks the run as started from this screen, and ringing is cleared before
		// both activators start.
		if (executeOnExit) {
			editor.putInt("executebyapp", 1);
			editor.putInt("ringing", 0);
			applyEditor(editor);

			Intent activatorIntent = new Intent(this, CompletelySilentActivator.class);
			activatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startService(activatorIntent);

			Intent activator2Intent = new Intent(this, CompletelySilentActivator2.class);
			activator2Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activator2Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activator2Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startService(activator2Intent);
		}

	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		backPressed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			Intent donateIntent = new Intent(this, CompletelySilentPleaseDonate.class);
			donateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			donateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			donateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(donateIntent);
			break;
		case KeyEvent.KEYCODE_BACK:
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Please Confirm").setMessage("\nSave and Exit then execute new setting?\n").setPositiveButton("Yes", new ActivityConfirmListener(this)).setNegativeButton("No", new ActivityCancelListener(this)).show();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isPackageEnabled(this, "com.telrivia.android.completelysilent.donate")) {
			Intent activatorIntent = new Intent(this, CompletelySilentLicenseServiceActivator.class);
			activatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activatorIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activatorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startService(activatorIntent);
		}
		backPressed = false;

		if (cameraShutter == 1) {
			RootCheckTask rootTask = new RootCheckTask(this);
			rootTask.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!backPressed)
			Toast.makeText(getBaseContext(), "Use BACK Button to Save\nand Execute new setting.", Toast.LENGTH_LONG).show();
	}
}
