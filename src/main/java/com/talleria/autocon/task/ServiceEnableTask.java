package com.talleria.autocon.task;

import android.content.Context;
import android.content.Intent;

import com.talleria.autocon.util.Suvi;

/**
 * Timer Task to re enable the auto connect service
 */
public class ServiceEnableTask extends BasicTask {

	@Override
	public String doTask() {
		Context ctx = getContext();
		Suvi.enableServie(ctx);
		// update UI
		ctx.sendBroadcast(new Intent(Suvi.ACTIVITY_UPDATE_BROADCAST));
		return "done";
	}

}
