/*
 * Starts PrimumNativeActivity after the device finishes booting, but only when the "AutoStart"
 * flag in the app's private preferences (named after the package) is true.
 */
package com.cysavio.primum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootComplete extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("primum", "Received action " + intent.getAction());
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
			// A missing key reads as false, so autostart stays off until the flag is saved.
			boolean key_autostart = prefs.getBoolean("AutoStart",false);
			Log.i("primum", "configuration[AutoStart]: " + key_autostart);
			if (key_autostart) {
				Intent startIntent = new Intent(context, PrimumNativeActivity.class);
				// A receiver's context is not an Activity, so starting one requires a new task.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startIntent);
			}
		}
	}
}
