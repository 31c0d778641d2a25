/*
 * Hibernates a user-chosen set of packages through root when the item is turned off. The item
 * cannot be turned on.
 */
package com.talleria.autocon.managed.item;

import android.content.Context;
import android.preference.PreferenceManager;

import com.talleria.autocon.managed.BasicManagedItem;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Root;
import com.talleria.autocon.util.SuviLogger;

import java.util.Set;

public class HibernateApps extends BasicManagedItem {

    @Override
    public String getMasterPreference() {
        return "pref_manage_hibernate";
    }

    @Override
    public boolean canBeTurnedOff() {
        return true;
    }

	@Override
	public boolean turnOffInner(Context ctx) {
		// Returns false without root access, when Root.hibernatePackages reports failure, or when
		// it throws. An unset or empty "pref_hibernate_apps_list" counts as success, since there
		// is nothing to do.
		boolean ret = false;
		if (!Prefs.isUsingRootAccess(ctx)) {
			SuviLogger.d("No root, no hibernate");
		} else {
			Set<String> appsToHibenrate = PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet("pref_hibernate_apps_list", null);
			SuviLogger.d("Hibernating " + appsToHibenrate);
			if (appsToHibenrate != null && appsToHibenrate.size() > 0) {
				try {
					if (!Root.hibernatePackages(appsToHibenrate.toArray(new String[0]))) {
						SuviLogger.d("Hibernating apps was not successful");
						ret = false;
					} else ret = true;
				} catch (Exception e) {
					SuviLogger.d("Exception while hibernating apps using root", e);
					ret = false;
				}
			} else {
				SuviLogger.d("No apps are selected to hibernate");
                ret = true;
			}
		}
		return ret;
	}

}
