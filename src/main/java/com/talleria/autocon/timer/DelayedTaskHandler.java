package com.talleria.autocon.timer;

import android.content.Context;

import com.talleria.autocon.task.BasicTask;

/**
 * Interface defining methods that should be implemented by any delayed
 * task handlers
 */
public interface DelayedTaskHandler {
	
	/**
	 * Executes the task after the delay
	 * 
	 * @param context
	 * @param clazz Task to execute
	 * @param delay Delay in milliseconds
	 * @param taskAdditionalData additional data required by the task, can be null
	 */	 
	public void executeAfterDelay(Context context,
			Class<? extends BasicTask> clazz,long delay, String taskAdditionalData);
	
	/**
	 * Cancel any scheduled delayed tasks.
	 * 
	 * @param ctx
	 */
	public void cancelAllDelayedTasks(Context ctx);
}
