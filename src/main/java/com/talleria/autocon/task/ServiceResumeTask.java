package com.talleria.autocon.task;

import android.content.Context;

import com.talleria.autocon.util.Suvi;

/**
 * Timer Task to re enable the auto connect service
 */
public class ServiceResumeTask extends BasicTask {

	@Override
	public String doTask() {
		Context ctx = getContext();
		// Returns "done" whatever the call does; no failure status is reported.
		Suvi.handleEnableDisablePause(ctx);
		return "done";
	}

}
