package com.talleria.autocon.timer;

import android.content.Context;

import com.talleria.autocon.task.BasicTask;
import com.talleria.autocon.timer.alarm.AlarmTaskHandler;
import com.talleria.autocon.util.SuviLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory class to access the DelayedTaskHandler
 */
public class DelayedTaskHandlerFactory {

	
	public static final String FOREGROUND_TASK_TIMER = "FOREGROUND_TASK_TIMER";
	public static final String BACKGROUND_TASK_TIMER = "BACKGROUND_TASK_TIMER";
	
	/**
	 * Only the background timer is registered, and every call below uses it.
	 */
	private static final Map<String, DelayedTaskHandler> map;

	static {
		Map<String, DelayedTaskHandler> tempMap = new HashMap<String, DelayedTaskHandler>();
		tempMap.put(BACKGROUND_TASK_TIMER, new AlarmTaskHandler());
		map = tempMap;
	}
	
	/**
	 * 
	 * @param ctx
	 * @param taskClass task to execute
	 * @param delay delay in milliseconds
	 * @param taskAdditionalData additional data required by the task, can be null
	 */
	public static void executeAfterDelay(Context ctx,
			Class<? extends BasicTask> taskClass, long delay, String taskAdditionalData) {
		String timer = BACKGROUND_TASK_TIMER;
		// Builds log text only; the delay is passed on unchanged. With integer division, 90000 ms
		// logs "after 1 minutes", 5000 logs "after 5 seconds", and anything below 1600 logs
		// "immediately".
		String str = "immediately (1.5 seconds)";
		if (delay >= 60000) {
			str = "after " + (delay / 60000) + " minutes"; 
		} else if (delay >= 1600) {
			str = "after " + (delay / 1000) + " seconds";
		}

		SuviLogger.d(taskClass + " will be called " +
				str + " using timer " + timer);
		map.get(timer).executeAfterDelay(ctx, taskClass, delay, taskAdditionalData);
	}
	
	/**
	 * Cancels all pending task timers
	 * 
	 * @param ctx
	 */
	public static void CancelAllDelayedTasks(Context ctx) {
		// Cancels every pending task, whatever its class or data.
		map.get(BACKGROUND_TASK_TIMER).cancelAllDelayedTasks(ctx);
		SuviLogger.d("Alarm/timer queue for  cleared");
	}
}
