package com.talleria.autocon.managed;

import android.content.Context;

/**
 * A device feature the app switches on or off. BasicManagedItem supplies defaults for everything
 * except getMasterPreference.
 */
public interface ManagedItem {
	/*
	 * true if item can be turned on
	 */
	boolean canBeTurnedOn();	
	
	/*
	 * true if item can be turned off
	 */
	boolean canBeTurnedOff();
	
	boolean shouldSaveState();
	
	boolean canBeInvokedPeriodicallyInBackground();
	
	boolean canCollectStats();
	
	boolean isConnected(Context ctx);
	
	
	/*
	 * true if item is enabled with user preference
	 */
	boolean isEnabled(Context ctx);
	/*
	 * save the current state of the item
	 */
	void saveState(Context ctx);
	/*
	 * get the last saved state of the item
	 */
	boolean getLastState(Context ctx);
	
	/**
	 * Key of the boolean preference that isEnabled reads.
	 */
	String getMasterPreference();

	int getStatsTurnOn(Context ctx);

	int getStatsTurnOff(Context ctx);

	void incrementTurnOnCounter(Context ctx);

	void incrementTurnOffCounter(Context ctx);
	
	String getLabel(Context ctx);
	
	boolean shouldDelayExecution(Context ctx);
	
	long getExecutionDelayMillis(Context ctx);
	
	boolean turnOff(Context ctx);
	
	boolean isOn(Context ctx);
	
	boolean turnOn(Context ctx);
	
	boolean serviceRestartRequiredWhenMasterSettingsChanges();
	
	boolean delayedTurnOff(Context ctx);
	
	boolean delayedTurnOn(Context ctx);
	
	/**
	 * Key of a flag that every turnOn and turnOff call clears. Null or empty means there is no
	 * such flag.
	 */
	String getForcedTurnOffPref();
	
	
}
