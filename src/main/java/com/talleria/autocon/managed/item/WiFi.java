/*
 * Controls WiFi through WifiManager and uses ConnectivityManager to tell whether WiFi is actually
 * connected. It opts into the delayed turn-off scheduled after turnOn. That step switches WiFi off
 * again only if it is on but still has no connection.
 */
package com.talleria.autocon.managed.item;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.talleria.autocon.managed.GenericToggleItem;
import com.talleria.autocon.util.SuviLogger;

public class WiFi extends GenericToggleItem {

	@Override
	public boolean turnOffInner(Context ctx) {
		SuviLogger.d("WiFi: trnOff");
	    WifiManager wifiService = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	    // If setWifiEnabled(false) returns false, WiFi that is already disabled still counts as
	    // success. ret is false, so it becomes true only when isWifiEnabled also returns false.
	    boolean ret = wifiService.setWifiEnabled(false);
	    if(!ret){
	    	SuviLogger.d("Failed to turn off WiFi, It was already off or application is not allowed to turn WiFi off");
	    	boolean currState = wifiService.isWifiEnabled();
	    	if(ret == currState)
	    		ret = true;
	    }
	    return ret;
	}

	@Override
	public boolean turnOnInner(Context ctx) {
		SuviLogger.d("WiFi : turnOn");
	    WifiManager wifiService = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	    // Mirror of turnOffInner: a failed call still counts as success if isWifiEnabled reports
	    // true afterwards.
	    boolean ret = wifiService.setWifiEnabled(true);
	    if(!ret){
	    	SuviLogger.d("Failed to turn on WiFi, It was already on or application is not allowed to turn WiFi on");
	    	boolean currState = wifiService.isWifiEnabled();
	    	if(ret != currState)
	    		ret = true;
	    }
	    return ret;
	}
	
	@Override
    public boolean supportsDelayedTurnOff(Context ctx) {
        return true;
    }
	
	@Override
	public boolean delayedTurnOff(Context ctx) {
		SuviLogger.d("WiFi : delayedTurnOff");		
		boolean ret = false;
		if (!isOn(ctx)) {
			SuviLogger.d("delayedTurnOff WiFi : is already off!"); //do nothing, it is already off!
		} else {
			if (!isConnected(ctx)) {
				SuviLogger.d("delayedTurnOff WiFI: WiFi is not connected, turning off!");
				ret = turnOffInner(ctx); 
			}
		}
		return ret;
	}
	
	
	@Override
	public String getMasterPreference() {
		return "pref_manage_wifi";
	}

	@Override
	public boolean isOn(Context ctx) {
	    WifiManager wifiService = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // The ENABLING state also counts as on, so a radio that is still starting is treated as
        // on.
        return (wifiService.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiService.getWifiState() == WifiManager.WIFI_STATE_ENABLING);
	}	
	
	@Override
	public boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}
	
	@Override
	public String getForcedTurnOffPref() {
		return "pref_wifi_turned_off_as_not_connected";
	}
}
