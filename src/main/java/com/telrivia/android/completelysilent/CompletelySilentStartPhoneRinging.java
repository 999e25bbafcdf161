/*
 * Accepts its broadcast and does nothing; onReceive has an empty body.
 */
package com.telrivia.android.completelysilent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CompletelySilentStartPhoneRinging extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
