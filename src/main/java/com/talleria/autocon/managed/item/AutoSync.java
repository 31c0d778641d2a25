/*
 * Toggles the device-wide automatic sync switch through ContentResolver, and reports success by
 * reading the switch back after setting it.
 */
package com.talleria.autocon.managed.item;

import android.content.ContentResolver;
import android.content.Context;

import com.talleria.autocon.managed.GenericToggleItem;
import com.talleria.autocon.util.SuviLogger;

public class AutoSync extends GenericToggleItem {

	@Override
	public boolean isOn(Context ctx) {
		return ContentResolver.getMasterSyncAutomatically();
	}

	@Override
	public boolean turnOnInner(Context ctx) {
		SuviLogger.d("AutoSync : turnOn");
		return changeState(true);
	}

	@Override
	public boolean turnOffInner(Context ctx) {
		SuviLogger.d("AutoSync : turnOff");
		return changeState(false);
	}
	
	private boolean changeState(boolean state) {
		ContentResolver.setMasterSyncAutomatically(state);
		// isOn never reads its Context, so null works here. The result is true only when the value
		// read back equals the one requested.
		return (state == isOn(null)); 
	}
	
	@Override
	public String getMasterPreference() {
		return "pref_manage_auto_sync";
	}

}
