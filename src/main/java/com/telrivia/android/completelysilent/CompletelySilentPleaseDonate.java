/*
 * Shows a donation screen with two buttons: one opens a store listing for this app's package name
 * plus ".donate" and then closes, the other just closes. On creation it sets the "pleasedonate"
 * preference to 0. If the donate package is installed and enabled and "licensecode" is still 1, it
 * shows a thank-you text and disables both buttons instead. The static helpers take everything
 * they need as arguments: applyEditor saves preference edits and isPackageEnabled probes another
 * package.
 */
package com.telrivia.android.completelysilent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentPleaseDonate extends Activity implements View.OnClickListener {
	
	Button donateButton, closeButton;
	/**
	 * Looked up once when the class loads; null means the platform's Editor has no apply method,
	 * and applyEditor then falls back to commit.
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
	 * Saves through apply when it can be called reflectively, which writes asynchronously; if
	 * apply is missing or the reflective call throws, the same edits are saved through commit
	 * instead.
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
	
	/**
	 * Any failure, including a package that is not installed, is swallowed and yields false.
	 */
	public static boolean isPackageEnabled(Context context, String packageName) {
		boolean isEnabled = false;
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			if ((pkgInfo != null) && (pkgInfo.applicationInfo.enabled)) {
				isEnabled = true;
			}
		} catch (Throwable throwable) {
		}
		return isEnabled;
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.button1 :
			// The listing id is derived from this app's own package name, for example a package
			// "a.b" gives "a.b.donate".
			String myPackage = getPackageName()+".donate";
			// Launch Play Store if installed.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackage));
				startActivity(intent);
	        }
			// Use default browser if Play Store isn't installed. 
			catch (ActivityNotFoundException e) {
				// Reached when no activity handles the market URI; the same package id is then
				// opened over HTTP in a browser.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + myPackage));                 
	            startActivity(intent);
	        }   
			// Closes the screen after either launch path.
			finish();
			break;

		case R.id.button2 :
			finish();
			break;
		} // End Switch
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pleasedonate);	
		donateButton = (Button) findViewById(R.id.button1);
		donateButton.setOnClickListener(this);
		closeButton = (Button) findViewById(R.id.button2);
		closeButton.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int licensecode = prefs.getInt("licensecode", 1);
		int pleaseupdate = prefs.getInt("pleaseupdate", 1);
		SharedPreferences.Editor preferencesEditor = prefs.edit();
		preferencesEditor.putInt("pleasedonate", 0);
		CompletelySilentPleaseDonate.applyEditor(preferencesEditor);
		// A "pleaseupdate" count above 10 forces licensecode to 0, so the thank-you branch below
		// is skipped even when the donate package is enabled.
		if(pleaseupdate>10) licensecode=0;
		// With licensecode at its default of 1 and the package enabled, both buttons are disabled,
		// which leaves the back or menu key as the only way to close the screen.
		if((CompletelySilentPleaseDonate.isPackageEnabled(this,"com.telrivia.android.completelysilent.donate"))&&(licensecode==1)) {			
			((TextView) findViewById(R.id.donation)).setText("DONATE VERSION\n--- Thank you for your donation ---");
			donateButton.setEnabled(false);
			closeButton.setEnabled(false);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The menu key closes the screen and reports the key as handled; every other key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


}
