/*
 * Lazily created singleton that starts and stops MainService with plain startService and
 * stopService calls; nothing is bound, despite the method names. restartService stops and then
 * starts the service, and an IllegalArgumentException from either call is logged and swallowed.
 */
package com.talleria.autocon.service;

import android.content.Context;
import android.content.Intent;

import com.talleria.autocon.util.SuviLogger;

public class ServiceManager {

	private static ServiceManager me = null;

	public static ServiceManager getInstance() {
		if (me == null) {
			me = new ServiceManager();
		}

		return me;
	}

	private ServiceManager() {
	}

	public void restartService(Context context) {
		stopAndUnbindService(context);
		startAndBindService(context);
	}

	public void startAndBindService(Context context) {
		try
		{
			context.startService(new Intent(context, MainService.class));
		}
		catch(IllegalArgumentException iae)
		{
			SuviLogger.d("Exception while creating servive, should be ignored",iae);
		}

	}

	public void stopAndUnbindService(Context ctx) {
		try
		{
			ctx.stopService(new Intent(ctx, MainService.class));
		}catch(IllegalArgumentException iae)
		{
			SuviLogger.d("Exception while stoping servive " + iae.getMessage());
		}
	}

	

}
