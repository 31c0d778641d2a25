/*
 * Ends an activation window; a positive managed count makes the base class schedule the next
 * PeriodicWakeStartTask.
 */
package com.talleria.autocon.task;

import android.content.Context;
import android.content.Intent;

import com.talleria.autocon.util.Suvi;

public class PeriodicWakeStopTask extends BasicPeriodicActivationStartTask
{

	@Override
	public int doTaskInner(Context ctx, Intent intent)
	{
		return Suvi.manageAllManagedItems(true, ctx, false, false);
	}

}
