/*
 * Keeps a binding to the LicenseService in the donate package open for as long as this service
 * lives: onCreate binds and onDestroy unbinds. Replies are meant to reach clientMessenger, which
 * wraps a LicenseHandler, and serviceMessenger starts as null.
 */
package com.telrivia.android.completelysilent;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Messenger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CompletelySilentLicenseServiceActivator extends Service {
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
	@SuppressLint("NewApi")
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

	Messenger serviceMessenger = null; // Messenger for communicating with the
										// license service.
	String licenseServiceName = "com.telrivia.android.completelysilent.donate.LicenseService";
	boolean bound;

	/**
	 * Created once per instance, so every request from this service shares one reply channel.
	 */
	final Messenger clientMessenger = new Messenger(new LicenseHandler(this));
	public ServiceConnection connection = new LicenseServiceConnection(this);

	public void bindLicenseService() {
		bindService(new Intent(licenseServiceName).setPackage("com.telrivia.android.completelysilent.donate"), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only while bound is true, then clears it, so repeated calls are harmless. This file
	 * never sets bound to true itself.
	 */
	public void unbindLicenseService() {
		if (bound) {
			unbindService(connection);
			bound = false;
		}
	}

	// Binder
	public final IBinder binder = new LicenseServiceBinder(this);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bindLicenseService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindLicenseService();
	}
}
