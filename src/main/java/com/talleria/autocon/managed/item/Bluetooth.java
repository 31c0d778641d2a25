/*
 * Lets the default Bluetooth adapter be switched off but never on, since turnOnInner is not
 * overridden. It also keeps Bluetooth out of periodic background handling.
 */
package com.talleria.autocon.managed.item;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.talleria.autocon.managed.GenericToggleItem;
import com.talleria.autocon.util.SuviLogger;

public class Bluetooth extends GenericToggleItem {

	@Override
	public boolean turnOffInner(Context ctx) {
		SuviLogger.d("Bluetooth : turnOff");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without an adapter yields null, which counts as failure. Otherwise the result
		// is whatever disable() returns.
		return mBluetoothAdapter != null && mBluetoothAdapter.disable();
	}

	@Override
	public String getMasterPreference() {
		return "pref_manage_bt";
	}

	@Override
	public boolean isOn(Context ctx) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter reads as off.
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}
	
	@Override
	public boolean canBeTurnedOn() {
		return false;
	}
	
	@Override
	public boolean canBeInvokedPeriodicallyInBackground() {
		return false;
	}

}
