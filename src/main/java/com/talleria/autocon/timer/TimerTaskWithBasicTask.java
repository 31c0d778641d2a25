/*
 * Lets a java.util.Timer run a BasicTask: run delegates to the task's run between two log lines,
 * and cancel logs before the standard TimerTask cancel.
 */
package com.talleria.autocon.timer;

import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.util.SuviLogger;

import java.util.TimerTask;

/**
 * A Timer task that wraps a BasicTask
 */
public class TimerTaskWithBasicTask extends TimerTask {

	private BasicTask task;

	public TimerTaskWithBasicTask(BasicTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		SuviLogger.d("Executing " + task + " from timer");
		task.run();
		SuviLogger.d("Done Executing " + task + " from timer");
	}

	@Override
	public boolean cancel() {
		// The null check only skips the log line; the cancel itself still goes through.
		if (task != null) {
			SuviLogger.d("Cancelling scheduled task " + task);
		}
		return super.cancel();
	}

}
