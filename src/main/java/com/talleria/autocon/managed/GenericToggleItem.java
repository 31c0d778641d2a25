/*
 * Marks an item as a full toggle: it can be turned on and off, saves its state, takes part in
 * periodic background checks, collects stats and needs a service restart when its master setting
 * changes.
 */
package com.talleria.autocon.managed;

public abstract class GenericToggleItem extends BasicManagedItem {

	@Override
	public boolean canBeTurnedOn() {
		return true;
	}
	
	@Override
	public boolean canBeTurnedOff() {
		return true;
	}
	
	@Override
	public boolean shouldSaveState() {
		return true;
	}
	
	@Override
	public boolean canBeInvokedPeriodicallyInBackground() {
		return true;
	}
	
	@Override
	public boolean canCollectStats() {
		return true;
	}
	
	@Override
	public boolean serviceRestartRequiredWhenMasterSettingsChanges() {
		return true;
	}
	
}
