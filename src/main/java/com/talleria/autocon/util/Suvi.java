/*
 * Static helpers that decide when managed connection items are switched on or off, and that move
 * the background service between enabled, paused and disabled. Device checks read system services,
 * and the ignore window and whitelist are read from default shared preferences. Screen-on and
 * screen-off triggers cancel all pending delayed tasks and then schedule a ScreenOnTask or
 * ScreenOffTask after a delay set in preferences. manageAllManagedItems walks the factory's items
 * and chooses an action for each from its enabled flag, saved last state and current state. State
 * changes write pref_current_state and pref_resume_time before ServiceManager restarts or starts
 * the service, and toasts go through the shared static toastHandler.
 */
package com.talleria.autocon.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.service.MainService;
import com.talleria.autocon.service.ScreenEventReceiver;
import com.talleria.autocon.service.ServiceManager;
import com.talleria.autocon.task.ScreenOffTask;
import com.talleria.autocon.task.ScreenOnTask;
import com.talleria.autocon.task.ServiceEnableTask;
import com.talleria.autocon.task.TurnOnManagedItemTask;
import com.talleria.autocon.timer.DelayedTaskHandlerFactory;
import com.talleria.autocon.ui.ToastHandler;
import com.talleria.autocon.ui.widget.WidgetActions;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class Suvi {
	
	public static final int MIN_BATTERY_LEVEL_TO_IGNORE_SCREEN_ON = 10;
	
	public static final String ACTIVITY_UPDATE_BROADCAST = "com.talleria.autocon.UPDATE_ACTIVITY";
	/**
	 * Bundle keys used by showToastInUIThread: TOAST_KEY carries the message text and
	 * TOAST_DELAY_KEY carries a Toast duration constant such as LENGTH_SHORT.
	 */
	public static final String TOAST_KEY ="TOAST_KEY";
	public static final String TOAST_DELAY_KEY ="TOAST_DELAY_KEY";
	/**
	 * Stays null until registerForSceeenEvents creates it, and every toast requested before then
	 * is silently dropped.
	 */
	public static ToastHandler toastHandler;
	
	//// Manged items - yes/no methods
	public static boolean isCharging(Context ctx){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver, registerReceiver only returns the sticky ACTION_BATTERY_CHANGED
		// intent and registers nothing, so there is nothing to unregister later.
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only the AC and USB plug types count as charging, so any other plugged value gives
		// false, including the -1 default used when the extra is missing.
		boolean isCharging = 
				plugged == BatteryManager.BATTERY_PLUGGED_AC
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB;
		return isCharging;
	}
	
	public static int getBatteryLevel(Context ctx){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		// The raw EXTRA_LEVEL is returned without scaling by EXTRA_SCALE, and it is -1 when the
		// extra is absent.
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		return level;
	}
	
	public static boolean isScreenOn(Context ctx){
		PowerManager myPM = (PowerManager) ctx
				.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = myPM.isScreenOn();
		return isScreenOn;
	}
	
	/**
	 * Both preferences must hold "H:M" text, because the empty default splits to a single empty
	 * element and parseInt then throws NumberFormatException. Only the hour and minute are
	 * replaced, so both bounds keep today's date and the current seconds.
	 */
	public static boolean isCurrentTimeInIgnoreTimeRange(Context ctx) {
		boolean inRange = false;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();

		String startTimeStr = preferences.getString(
				"pref_ignore_start_time",
				"");
		String[] startTimeStr1 = startTimeStr.split(":");
		String endTimeStr = preferences.getString(
				"pref_ignore_end_time",
				"");
		String[] endTimeStr1 = endTimeStr.split(":");

		startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeStr1[0]));
		startTime.set(Calendar.MINUTE, Integer.parseInt(startTimeStr1[1]));

		endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeStr1[0]));
		endTime.set(Calendar.MINUTE, Integer.parseInt(endTimeStr1[1]));
		Calendar currTime = Calendar.getInstance();

		// Handle ranges that span midnight
		if (currTime.before(startTime) && startTime.before(endTime)) {
			// do nothing
		} else if (endTime.before(startTime)) {
			if (currTime.after(startTime)) {
				endTime.add(Calendar.DATE, 1);
			} else if (currTime.after(endTime)
					|| (currTime.before(startTime) && startTime
							.after(endTime))) {
				startTime.add(Calendar.DATE, -1);
			}
		}

		// Both bounds are exclusive, so a time exactly at the start or the end is outside the
		// window.
		if (currTime.after(startTime) && currTime.before(endTime)) {
			inRange = true;
		}
		return inRange;
	}

	/**
	 * Returns true only when the whitelist set has entries and the foreground name equals one of
	 * them exactly. A missing or empty set, or an unknown foreground app, gives false.
	 */
	public static boolean isForgroundTaskInIgnoreList(Context ctx,
			Intent intent) {
		boolean inIgnoreList = false;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		Set<String> whiteListApps = preferences.getStringSet("pref_ignore_whitelist",
				null);
		if (whiteListApps != null && whiteListApps.size() > 0) {
			String foregroundTaskAppName = getForegroundAppPkg(ctx);
			if (foregroundTaskAppName != null) {
				for (String ignoreAppNm : whiteListApps) {
					if (foregroundTaskAppName.equals(ignoreAppNm)) {
						inIgnoreList = true;
						SuviLogger.d("Current foreground app : "
								+ foregroundTaskAppName	+ " is in white list, Connections will not be turned off");
						break;
					}
				}
			}
		}
		return inIgnoreList;
	}

	/**
	 * Takes the first process in list order whose importance is IMPORTANCE_FOREGROUND and returns
	 * its process name, which matches a package name only when the process runs under its default
	 * name. Returns null when the list is null or nothing is in the foreground.
	 */
	private static String getForegroundAppPkg(Context ctx) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
		String foregroundAppPkg = null;
		if(pids == null){
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo rpi:pids) {
			if (rpi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				foregroundAppPkg = rpi.processName;				
				break;
			}
		}
		return foregroundAppPkg;
		
	}

	/**
	 * Only items that both opt into state saving and are enabled store their state.
	 * manageAllManagedItems later reads that stored state through getLastState when turning items
	 * on.
	 */
	public static void saveStates(Context ctx) {
		SparseArray<ManagedItem> managedItems = ManagedItemsFactory.getAllManagedItems();
		ManagedItem managedItem;
		for(int i=0;i<managedItems.size();i++){
			managedItem = managedItems.valueAt(i);
			if(managedItem.shouldSaveState() && managedItem.isEnabled(ctx)){
				managedItem.saveState(ctx);
			}		
		}
	}

	/**
	 * A periodic trigger limits the run to the periodically managed items, while any other trigger
	 * covers every managed item.
	 */
	public static int manageAllManagedItems(boolean triggerredByFixedTimePeriod, Context ctx, boolean turnOn, boolean showToastEnabled) {
		if(triggerredByFixedTimePeriod){
			return manageAllManagedItems(ManagedItemsFactory.getAllPeriodicallyManagedItems(), triggerredByFixedTimePeriod, ctx, turnOn, showToastEnabled);
		} else{
			return manageAllManagedItems(ManagedItemsFactory.getAllManagedItems(), triggerredByFixedTimePeriod, ctx, turnOn, showToastEnabled);
		}
	}
	
	
	// Only the first item of a class reads its state; later items of the same class count as off
	private static boolean isOn(SparseBooleanArray isOnMap, Context ctx, ManagedItem mi){
		boolean isOn = false;
		// The key is the identity hash of the runtime Class. The map is created fresh for each
		// manageAllManagedItems call, so this caching only spans one pass.
		int miClassKey = System.identityHashCode(mi.getClass());
		int indexOfKey = isOnMap.indexOfKey(miClassKey);
		if(indexOfKey<0){
			isOn = mi.isOn(ctx); 
			isOnMap.put(miClassKey, isOn);
		}
		return isOn;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean isAirplaneModeOn(Context ctx){
		boolean isAirplaneMode = true;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			isAirplaneMode = Settings.System.getInt(
				ctx.getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;		      
		} else{
			isAirplaneMode = Settings.Global.getInt(
				ctx.getContentResolver(), 
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;				
		}
		return isAirplaneMode;
	}
	/**
	 * Returns how many items were acted on, which counts items turned on now, items scheduled for
	 * a delayed turn-on, and items turned off. Each item is wrapped in its own try, so one failing
	 * item does not stop the rest.
	 */
	public static int manageAllManagedItems(SparseArray<ManagedItem> managedItems, boolean triggeredByFixedTimePeriod, Context ctx, boolean turnedON, boolean showToast) {
		int cntManagedItems = 0;
		String managingLbl = (turnedON) ? ctx.getResources().getString(R.string.turinig_on)
				: ctx.getResources().getString(R.string.turinig_off);
		String toastDesc = "";
		String delayedToastDesc = "";
		// Turning on is forced for every eligible item when the user has not chosen to restore the
		// last state.
		boolean forceTurnOn = !Prefs.getBoolean(ctx, "pref_scr_on_restore_last_state");
		SparseBooleanArray isOnMap = new SparseBooleanArray();
		for(int i=0;i<managedItems.size();i++){
			ManagedItem mi = managedItems.valueAt(i);
			if (mi.isEnabled(ctx)) {
				try {
					boolean isOn = isOn(isOnMap,ctx, mi);
					if (turnedON) {
						// Items that do not save state are treated as having been on last time.
						boolean lastStateIfSaved = true;
						if(mi.shouldSaveState()){
							lastStateIfSaved = mi.getLastState(ctx);
						}
						boolean wasForcedTurnedOff = Prefs.getBoolean(ctx, mi.getForcedTurnOffPref());
						// A saved OFF that came from a forced turn-off is counted as ON, so the
						// item is restored rather than left off.
						if(!lastStateIfSaved && wasForcedTurnedOff){
							SuviLogger.d(mi + ": Last saved state was OFF and it was force turned off, hence considering last state as ON");
							lastStateIfSaved = true;
						} 
						// Because && binds tighter than ||, this reads (forceTurnOn && not
						// periodic) || (last state on && currently off). On a non-periodic trigger
						// with forceTurnOn, an item is switched on even if it already reports on.
						// On a periodic trigger, it is switched on only if it was on before and is
						// off now.
						if (mi.canBeTurnedOn()
								&& (forceTurnOn && !triggeredByFixedTimePeriod || (lastStateIfSaved && !isOn))) {
							String label = mi.getLabel(ctx);
							// Delays apply only to non-periodic triggers. The item's class name is
							// passed so that TurnOnManagedItemTask can act on it later, and its
							// label goes into the delayed list instead of the immediate one.
							if (!triggeredByFixedTimePeriod
									&& mi.shouldDelayExecution(ctx)) {
								SuviLogger.d(managingLbl + " " + mi + " is delayed");
								DelayedTaskHandlerFactory.executeAfterDelay(ctx, TurnOnManagedItemTask.class, mi.getExecutionDelayMillis(ctx), mi.getClass().getName());
								// Adds ", " only after the first label, so "A" followed by "B"
								// builds "A, B".
								delayedToastDesc += (delayedToastDesc.length() > 0) ? ", "
										: "";
								delayedToastDesc += label;
							} else {
								SuviLogger.d(managingLbl +" "+ mi);
								toastDesc += (toastDesc
										.length() > 0) ? ", " : "";
								toastDesc += label;
								mi.turnOn(ctx);
								if(mi.canCollectStats()){
									mi.incrementTurnOnCounter(ctx);		
								}
							}
							cntManagedItems++;
						} else{
							SuviLogger.d(mi +" is not turned on. canBeTurnedOn=" +  mi.canBeTurnedOn() + ", lastStateIfSaved=" + lastStateIfSaved + ", isOn=" + isOn + ", forceTurnOn="
									+ forceTurnOn);
						}
					} else {
						// Since isOn reports false for later items of an already-seen class, only
						// the first item of each class can be turned off here.
						if (mi.canBeTurnedOff() && isOn) {
							SuviLogger.d(managingLbl + " " + mi);
							mi.turnOff(ctx);
							if(mi.canCollectStats()){
								mi.incrementTurnOffCounter(ctx);
							}
							cntManagedItems++;
						} else{
							SuviLogger.d(mi + " is not tured off. canBeTurnedOff=" +  mi.canBeTurnedOff() + ", isOn=" + isOn);
						}
					} 
				} catch (Exception e) {
					// The failure is logged and optionally shown as a short toast, and the loop
					// then continues with the next item.
					String failure = ctx.getResources().getString(R.string.error) + " - " + managingLbl
							+ " " + mi + " : " + e.getMessage();
					SuviLogger.d("manageAllConnections : " + failure, e);
					if(showToast){
						Suvi.showToastInUIThread(ctx.getApplicationContext(),failure, Toast.LENGTH_SHORT);
					}
				}
			}
		}
		// The summary toast appears only on turn-on runs with showToast set. For example,
		// immediate labels "A, B" get the toast_turning_on prefix, delayed "C" gets the
		// toast_delayed_turn_on suffix, and the two parts are joined by a newline in one long
		// toast.
		if (cntManagedItems > 0 && turnedON && showToast && ((toastDesc.length() > 0 || delayedToastDesc.length() > 0))
		) {
			if (toastDesc.length() > 0) {
				toastDesc = ctx.getResources().getString(R.string.toast_turning_on) + " " +  toastDesc;
			}
			if (delayedToastDesc.length() > 0) {
				delayedToastDesc = delayedToastDesc + " " + ctx.getResources().getString(R.string.toast_delayed_turn_on);
				toastDesc = toastDesc + "\n" + delayedToastDesc;
			}
			showToastInUIThread(ctx.getApplicationContext(), toastDesc, Toast.LENGTH_LONG);
		}
		return cntManagedItems;
	}

	/**
	 * Packs the text and duration under TOAST_KEY and TOAST_DELAY_KEY and posts them to
	 * toastHandler. The call does nothing while the handler is null.
	 */
	public static void showToastInUIThread(Context ctx, String toastMsg,
			int duration) {
		if (toastHandler != null) {
			Message toastMessage = new Message();
			Bundle bndl = new Bundle();
			bndl.putString(TOAST_KEY, toastMsg);
			bndl.putInt(TOAST_DELAY_KEY, duration);
			toastMessage.setData(bndl);
			toastHandler.sendMessage(toastMessage);
		}
	}
	
	/**
	 * Checks the os.version property, then the com.cyanogenmod.android system feature, and only
	 * then the first line of /proc/version. Any exception, such as a null property or an
	 * unreadable file, is logged and leaves the result false. The finally block closes the reader
	 * whenever it was opened.
	 */
	public static boolean isCyanogenMod(Context ctx) {
		
	    PackageManager pm = ctx.getPackageManager();
	    boolean isCyanogenMod = false;
	    String version = System.getProperty("os.version");
	    BufferedReader reader = null;
	    try {
	        if (version.contains("cyanogenmod") || pm.hasSystemFeature("com.cyanogenmod.android")) {
	            isCyanogenMod = true;
	        } else {
	            reader = new BufferedReader(new FileReader("/proc/version"), 256);
	            isCyanogenMod = reader.readLine().contains("cyanogenmod");
	        }
	    } catch (Exception e) {
	        SuviLogger.d("exception while detecting isCyanogenMod : ", e);
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException ignored) {
	            }
	        }
	    }
	    SuviLogger.d("isCyanogenMod = " + isCyanogenMod);
	    return isCyanogenMod;
	}
	
	
	
	/**
	 * Lists the enabled items that need a service restart when master settings change, each
	 * followed by ", ". The substring drops the last separator, so "Wifi, Bluetooth, " becomes
	 * "Wifi, Bluetooth". When no item qualifies, the notif_managing_nothing text is used instead.
	 */
	public static String getManagedNotificationText(Context ctx) {
		String cns = "";
		int cntManagedItems = 0;
		SparseArray<ManagedItem> managedItems = ManagedItemsFactory.getAllManagedItems();
		ManagedItem mi;
		for(int i=0;i<managedItems.size();i++){
			mi = managedItems.valueAt(i);
			if (mi.serviceRestartRequiredWhenMasterSettingsChanges() && mi.isEnabled(ctx)) {
				cns += mi.getLabel(ctx) + ", ";
				cntManagedItems++;
			}
		}
		if (cntManagedItems > 0) {
			cns = ctx.getResources().getString(R.string.notif_managing) + " "
					+ cns.substring(0, cns.length() - 2);
		} else {
			cns = ctx.getResources().getString(R.string.notif_managing_nothing); 
		}

		return cns;
	}

	/**
	 * Every direct child of the pref_baap group except the current-state preference is enabled
	 * only while the state is ENABLED. Paused and disabled states grey those children out.
	 */
	public static void disableEnableAllButCurrState(PreferenceManager preferenceManager) {
		boolean enable;
		SharedPreferences sp = preferenceManager.getSharedPreferences();
		enable = sp.getString(Prefs.pref_current_state, Prefs.CURRENT_STATE_ENABLED)
				.equals(Prefs.CURRENT_STATE_ENABLED);
		
		PreferenceGroup baapPref = (PreferenceGroup) preferenceManager.findPreference("pref_baap");
		Preference child;
		for(int i=0;i<baapPref.getPreferenceCount();i++){
			child = baapPref.getPreference(i);
			if(!Prefs.pref_current_state.equals(child.getKey())){
				child.setEnabled(enable);
			}
		}
	}

	/**
	 * Re-applies the stored state without a preference to update, which is why null is passed.
	 */
	public static void handleEnableDisablePause(Context ctx){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		String currentState = sp.getString(Prefs.pref_current_state, Prefs.CURRENT_STATE_ENABLED);
		handleEnableDisablePause(ctx, currentState, null);
	}
	
	/**
	 * In the paused state, a stored resume time means a pause is already running. If that time has
	 * passed, only the stored state flips to ENABLED and the service is not started here. With no
	 * stored resume time, a new pause is started through pauseService.
	 */
	public static void handleEnableDisablePause(Context ctx, String currentState, Preference resumeTimePreference) {
		String pauseSummaryText = null, resumeTimeStr = null;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		if(Prefs.CURRENT_STATE_DISABLED.equals(currentState)){
			Suvi.disableService(ctx);
		} else if(Prefs.CURRENT_STATE_ENABLED.equals(currentState)){
			Suvi.enableServie(ctx);
		} else if(Prefs.CURRENT_STATE_PAUSED.equals(currentState)){
			// A value of -1 is the marker written by disableService and enableServie for no
			// pending pause.
			Long resumeTime = sp.getLong("pref_resume_time", -1);
			if(resumeTime!=-1){ 
				if(resumeTime <= System.currentTimeMillis()){
					Prefs.putString(sp, Prefs.pref_current_state, Prefs.CURRENT_STATE_ENABLED);
				}
				resumeTimeStr = getResumeTimeString(ctx);
				if(resumeTimePreference !=null){
					resumeTimePreference.setSummary(resumeTimeStr);
				}
			} else{
				pauseSummaryText = Suvi.pauseService(ctx);
				if(resumeTimePreference !=null){
					resumeTimePreference.setSummary(pauseSummaryText);
				}
			}
			
		}
	}
	
	/**
	 * Pending delayed tasks are cancelled and the resume time cleared before ServiceManager
	 * restarts the service under the DISABLED state.
	 */
	public static void disableService(Context ctx){
		DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Prefs.putString(sp, Prefs.pref_current_state, Prefs.CURRENT_STATE_DISABLED);
		Prefs.putLong(sp, "pref_resume_time", -1);
		ServiceManager.getInstance().restartService(ctx);
	}
	
	/**
	 * Cancelling comes first, because doing it after scheduling would also cancel the new
	 * ServiceEnableTask. With a pref_pause_delay of 900000 ms set at 10:00, the resume time
	 * becomes 10:15 and the enable task runs after the same delay.
	 */
	public static String pauseService(Context ctx){
		DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		long delay = Prefs.getLongFromString(sp, "pref_pause_delay");
		Prefs.putLong(sp, "pref_resume_time", System.currentTimeMillis() + delay);

		DelayedTaskHandlerFactory.executeAfterDelay(ctx, ServiceEnableTask.class, delay, null);
		Prefs.putString(sp, Prefs.pref_current_state, Prefs.CURRENT_STATE_PAUSED);
		ServiceManager.getInstance().restartService(ctx);
		return getResumeTimeString(ctx);
	}
	
	/**
	 * Fills the _PAUSED_TIME_ and _REUME_TIME_ placeholders. The minutes come from the configured
	 * pause delay by integer division, not from the time remaining, so 90000 ms shows as 1. The
	 * clock time is formatted in the device's time format.
	 */
	public static String getResumeTimeString(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Calendar resumeTimeCal = Calendar.getInstance();
		resumeTimeCal.setTime(new Date(sp.getLong("pref_resume_time", -1)));
		String resumeTimeStr = ctx.getResources().getString(R.string.lbl_paused_for);
		long pauseDelay = Prefs.getLongFromString(sp, "pref_pause_delay");
		String pauseTimeStr = pauseDelay / 1000L / 60L + " " + ctx.getResources().getString(R.string.lbl_minutes);
		resumeTimeStr = resumeTimeStr.replace("_PAUSED_TIME_", pauseTimeStr).replace("_REUME_TIME_", DateFormat.getTimeFormat(ctx).format(resumeTimeCal.getTime()));
		return resumeTimeStr;
	}
	
	/**
	 * Cancelling tasks here also drops any ServiceEnableTask still pending from a pause, before
	 * the state is set to ENABLED and the service is started and bound.
	 */
	public static void enableServie(Context ctx){
		DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Prefs.putString(sp, Prefs.pref_current_state, Prefs.CURRENT_STATE_ENABLED);
		ServiceManager.getInstance().startAndBindService(ctx);		
		Prefs.putLong(sp, "pref_resume_time", -1);

	}
	
	public static void stopServiceAndExit(Context ctx) {
		// The flag is set before stopping, and delayed tasks are cancelled after the service is
		// stopped and unbound.
		MainService.DO_NOT_START = true;
		ServiceManager.getInstance().stopAndUnbindService(ctx);
		DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		
	}
	public static boolean isLollipop(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Cancelling first drops any pending screen-off work, so only the newest screen event takes
	 * effect. Delays of 1600 ms or more show a toast when toasts are enabled, and the seconds use
	 * integer division, so 2500 ms is shown as 2.
	 */
	public static void triggerScreenOn(Context ctx, Intent intent) {
		DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		long delay = Prefs.getLongFromString(sp, "pref_scr_on_conn_on_delay_millis");
		if(delay>=1600){
			if(Prefs.getBoolean(sp, "pref_enable_toasts")){
				String toastDesc = ctx.getResources().getString(R.string.toast_delayd_lbl);
				toastDesc = String.format(toastDesc, (delay/1000));
				Suvi.showToastInUIThread(ctx.getApplicationContext(),toastDesc, Toast.LENGTH_SHORT);
			}
		}
		DelayedTaskHandlerFactory.executeAfterDelay(ctx, ScreenOnTask.class, delay, null);				
	}

	/**
	 * Any pending screen-on work is cancelled before ScreenOffTask is scheduled after the
	 * configured close delay.
	 */
	public static void triggerScreenOff(Context ctx, Intent intent) {
		DelayedTaskHandlerFactory.CancelAllDelayedTasks(ctx);
		long delay = Prefs.getLongFromString(PreferenceManager.getDefaultSharedPreferences(ctx), "pref_scr_off_con_close_delay_millis");
		DelayedTaskHandlerFactory.executeAfterDelay(ctx, ScreenOffTask.class, delay, null);				
	}

	/**
	 * Screen on and off broadcasts are delivered only to receivers registered at runtime, so the
	 * caller must keep the returned receiver for unregisterForScreenEvents. The toast handler is
	 * created once and refreshed with the application context. The last task is also recorded as a
	 * finished screen-on task.
	 */
	public static ScreenEventReceiver registerForSceeenEvents(Context ctx) {
		ScreenEventReceiver eventReceiver = new ScreenEventReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		ctx.registerReceiver(eventReceiver, filter);
		SuviLogger.d("Registered for broadcasts from context " + ctx.toString());
		if(toastHandler ==null){
			toastHandler = new ToastHandler();
		}
		toastHandler.setAppContext(ctx.getApplicationContext());
		Prefs.putString(ctx, "pref_last_task_status", "done");
		Prefs.putString(ctx, "pref_last_task", ScreenOnTask.NAME);
		return eventReceiver;
	}

	/**
	 * Exceptions are logged and swallowed, including the IllegalArgumentException raised for a
	 * receiver that is not registered.
	 */
	public static void unregisterForScreenEvents(Context ctx, ScreenEventReceiver eventReceiver) {
		try {
			ctx.unregisterReceiver(eventReceiver);
			SuviLogger.d("UnRegistered for broadcasts from context " + ctx.toString());
		} catch (Exception e) {
			SuviLogger.d("Exception while unregisterReceiver", e);
		}

	}

	/**
	 * Flips the item, waits 500 ms on the calling thread, and flips it back, recording each step
	 * in the report. The restore step runs only if the first flip succeeded, and an interruption
	 * of the sleep is ignored.
	 */
	public static String testItem(ManagedItem managedItem, Context ctx) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nCurrent state of ").append(managedItem);
		boolean wasOn = managedItem.isOn(ctx);
		sb.append(wasOn? ": ON\n" : ": OFF\n");
		boolean ret;
		if(wasOn){
			sb.append("Turning OFF ").append(managedItem).append("...");
			ret = managedItem.turnOff(ctx);
			sb.append(ret?"...ok": "...FAILED");
		} else{
			sb.append("Turning ON ").append(managedItem).append("...");
			ret = managedItem.turnOn(ctx);
			sb.append(ret?"...ok": "...FAILED");
		}
		
		if(ret){
			sb.append("\n");
			try{Thread.sleep(500);}catch(InterruptedException e){}
			if(wasOn){
				sb.append("Turning ON ").append(managedItem).append("...");
				ret = managedItem.turnOn(ctx);
				sb.append(ret?"...ok": "...FAILED");
			} else{
				sb.append("Turning OFF ").append(managedItem).append("...");
				ret = managedItem.turnOff(ctx);
				sb.append(ret?"...ok": "...FAILED");
			}
			
		}
		return sb.toString();
	}
	
	/**
	 * The notification is ongoing unless enableCancel is set. The quick-actions click setting
	 * opens WidgetActions, and otherwise the activity class is read from MainService's
	 * MAIN_ACTIVITY_CLASS meta-data. Any failure in that lookup also falls back to WidgetActions.
	 */
	public static Notification getNotification(Context ctx, boolean enableCancel, String mainTitle, String restTasks){
		Notification.Builder builder = new Notification.Builder(ctx).setOngoing(!enableCancel);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(mainTitle);
		builder.setContentText(restTasks);
		Intent notificationIntent;
		String clickAction = Prefs.getString(ctx, Prefs.pref_notification_click_action);
		if(Prefs.NOTIFICAITION_CLICK_ACTION_QUICK_ACTIONS.equals(clickAction)){
			notificationIntent = new Intent(ctx, WidgetActions.class);
		} else{
			try{
				ComponentName cn = new ComponentName(ctx, MainService.class);
				PackageManager packageManager = ctx.getPackageManager();
				ServiceInfo serviceInfo = packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA);
				Bundle mServiceMetaData = serviceInfo.metaData;
				String className = mServiceMetaData.getString(MainService.MAIN_ACTIVITY_CLASS);
				notificationIntent = new Intent(ctx, Class.forName(className));
			} catch(Exception e){
				SuviLogger.d("MainService : Exception while reading meta data class name", e);
				notificationIntent = new Intent(ctx, WidgetActions.class);
			}
		}

		
		int code = 1; // Any integer number. 

		// The fixed request code with FLAG_UPDATE_CURRENT makes later calls reuse one
		// PendingIntent and update its intent instead of adding new ones.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, code, notificationIntent,flags);
		builder.setContentIntent(contentIntent);
		return builder.getNotification();
	}
}
