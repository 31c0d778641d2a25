/*
 * Switches mobile data through one of two routes chosen by Suvi.isLollipop. On Lollipop and later
 * it toggles data through root commands and reads the state from global settings. Before that it
 * calls ConnectivityManager methods looked up by reflection at construction. The delayed turn-off
 * turns data off only while WiFi reports a connection, so data stays on when WiFi is down.
 * isConnected simply mirrors isOn.
 */
package com.talleria.autocon.managed.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import com.talleria.autocon.managed.GenericToggleItem;
import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.util.Root;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

import java.lang.reflect.Method;

public class Data extends GenericToggleItem {

    /**
     * These stay null on Lollipop and later, where they are not used, and also when a lookup
     * fails. A null setter makes changeState return false; a null getter makes isOn return false.
     */
    private Method getMobileDataEnabled;
    private Method setMobileDataEnabled;
    /**
     * True when only the (String, boolean) form of setMobileDataEnabled exists. In that case the
     * package name is passed as the first argument.
     */
    private boolean twoArgSetMobileDataEnable = false;

    public Data() {
        // init runs from the constructor, so an override in a subclass runs before that subclass's
        // own field initializers.
        init();
    }

    protected void init(){
        if(!Suvi.isLollipop()) {
            SuviLogger.d("Data API initialization : getMobileDataEnabled");
            try {
                getMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            } catch (NoSuchMethodException e) {
                SuviLogger.d("Exception while initializing new data API getMobileDataEnabled", e);
            }

            SuviLogger.d("Data API initialization : setMobileDataEnabled");
            try {
                // The single-argument setter is tried first; the two-argument form is looked up
                // only if it is missing.
                setMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            } catch (NoSuchMethodException e) {
                SuviLogger.d("Exception while initializing new data API setMobileDataEnabled (single arg setMobileDataEnabled)", e);
                try {
                    setMobileDataEnabled = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", String.class, boolean.class);
                    twoArgSetMobileDataEnable = true;
                } catch (NoSuchMethodException e1) {
                    SuviLogger.d("Exception while initializing new data API setMobileDataEnabled (twoArgSetMobileDataEnable)", e1);
                }
            }
        }
    }

    protected boolean changeState(Context ctx, boolean state){
        // On the root path this returns true only when Root.toggleData reports success. On the
        // reflection path it returns true whenever invoke does not throw; the state is not read
        // back.
        boolean ret = false;
        if(Suvi.isLollipop()){
            String msg = "Failed to enable/disable data as root";
            try {
                if (!Root.toggleData(state)) {
                    SuviLogger.d(msg);
                } else {
                    ret = true;
                }
            } catch (Exception e) {
                SuviLogger.d(msg, e);
            }
        }else {
            if (setMobileDataEnabled == null) {
                SuviLogger.d("Can not access Data connection API setMobileDataEnabled, Data will not be managed");
            } else {
                ConnectivityManager dataManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    setMobileDataEnabled.setAccessible(true);
                    if (twoArgSetMobileDataEnable) {
                        setMobileDataEnabled.invoke(dataManager, ctx.getPackageName(), state);
                    } else {
                        setMobileDataEnabled.invoke(dataManager, state);
                    }
                    ret = true;
                } catch (Exception e) {
                    SuviLogger.d("Exception in new data API setMobileDataEnabled change state to " + state, e);
                }
            }
        }
        return ret;
    }

	@Override
	public boolean turnOffInner(Context ctx) {
		SuviLogger.d("Data : turnOff");

        return changeState(ctx, false);
	}

    @Override
    public boolean turnOnInner(Context ctx) {
        SuviLogger.d("Data : turnOn");

        return changeState(ctx, true);
    }
    
    @Override
    public boolean delayedTurnOff(Context ctx) {
    	SuviLogger.d("Data : delayedTurnOff");
		boolean ret = false;
		if (!isOn(ctx)) {
			SuviLogger.d("delayedTurnOff Data : is already off!"); //do nothing, it is already off!
		} else {			
			ManagedItem wifi = ManagedItemsFactory.getManagedItem(WiFi.class);
			if (wifi.isConnected(ctx)) {
				SuviLogger.d("delayedTurnOff Data : WiFi is connected, data will be turned off!");
				ret =  changeState(ctx, false);
			} else {
				SuviLogger.d("Data : WiFi is not connected, keeping data on and WiFi off!");
			}
		}
		return ret;
    }    
    
    @Override
    public long getDelayedTurnOffDelay() {
    	// With the base delay this is 90000 + 30000 = 120000 ms, so Data's delayed task is
    	// scheduled 30 seconds later than WiFi's.
    	return super.getDelayedTurnOffDelay() + 30 * 1000;
    }

	

    @Override
    public boolean supportsDelayedTurnOff(Context ctx) {
        return true;
    }

    @Override
	public String getMasterPreference() {
		return "pref_manage_data";
	}

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    private boolean lollipopIsOn(Context ctx) {
        // the mobile data setting key differs between devices, try each known one
        String state = Settings.Global.getString(ctx.getContentResolver(), "mobile_data0");
        // The first key with a non-null value wins, tried in the order mobile_data0, mobile_data1,
        // mobile_data. Only the string "1" counts as on, so "0" reads as off.
        if (state == null) {
            state = Settings.Global.getString(ctx.getContentResolver(), "mobile_data1");
        }
        if (state == null) {
            state = Settings.Global.getString(ctx.getContentResolver(), "mobile_data");
        }

        return ("1".equals(state)); //false if state is null!
    }

	@Override
	public boolean isOn(Context ctx) {
        boolean ret = false;
        if(Suvi.isLollipop()){
            ret = lollipopIsOn(ctx);
        }else {
            if (getMobileDataEnabled == null) {
                SuviLogger.d("Can not access Data connection API getMobileDataEnabled, Data will not be managed");
            } else {
                ConnectivityManager dataManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    getMobileDataEnabled.setAccessible(true);
                    // A null result fails when unboxed. That error, like any reflection error, is
                    // caught and leaves ret false.
                    ret = (Boolean) getMobileDataEnabled.invoke(dataManager);
                } catch (Exception e) {
                    SuviLogger.d("Exception in Data:isOn", e);
                }
            }
        }
        return ret;
	}
	
	@Override
	public boolean isConnected(Context ctx) {
		// Data counts as connected whenever it is switched on; no network check is made.
		return isOn(ctx);
	}
	
	@Override
	public String getForcedTurnOffPref() {
		// Key that the base class clears on every turnOn and turnOff.
		return "pref_data_turned_off_as_wifi_connected";
	}
}
