/*
 * Receives a broadcast, logs it as a startup, and passes only the context to
 * Suvi.handleEnableDisablePause; the intent itself is never read.
 */
package com.talleria.autocon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class BootEventReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context ctx, Intent intent) {
		SuviLogger.d("BootEventReceiver - Starting service at startup");
		Suvi.handleEnableDisablePause(ctx); 
	}
	
}
