/*
 * Stops a user-chosen set of apps when the item is turned off. If root access is enabled it tries
 * root first. When root is off, or the root attempt fails or throws, it kills matching running
 * processes from within the app.
 */
package com.talleria.autocon.managed.item;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.preference.PreferenceManager;

import com.talleria.autocon.managed.BasicManagedItem;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Root;
import com.talleria.autocon.util.SuviLogger;

import java.util.List;
import java.util.Set;

public class KillApps extends BasicManagedItem {

    @Override
    public String getMasterPreference() {
        return "pref_kill_apps";
    }

    @Override
    public boolean canBeTurnedOff() {
        return true;
    }


    @Override
    public boolean turnOffInner(Context ctx) {
        // Always returns true, even when nothing was killed or the list is unset or empty.
        boolean shouldKillAsUser = false;
        boolean hasRoot = Prefs.isUsingRootAccess(ctx);
        Set<String> appsToKill = PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet("pref_kill_apps_list", null);
        if (appsToKill != null && appsToKill.size() > 0) {
            try {
                if (hasRoot) {
                    if (!Root.killPackages(appsToKill.toArray(new String[0]))) {
                        SuviLogger.d("Killing apps as root was not successful");
                        shouldKillAsUser = true;
                    }
                } else {
                    shouldKillAsUser = true;
                }
            } catch (Exception e) {
                SuviLogger.d("Exception while killing apps using root", e);
                shouldKillAsUser = true;
            }

            // shouldKillAsUser is already true whenever root is off, so this runs exactly when
            // root was not used or did not succeed.
            if (!hasRoot || shouldKillAsUser) {
                final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo app : list) {
                        // Process names are compared exactly against the set. An entry "pkg"
                        // matches a process named "pkg" but not one named "pkg:service".
                        if (appsToKill.contains(app.processName)) {
                            SuviLogger.d("Killing " + app.processName);
                            // Each match is first asked to stop through killBackgroundProcesses,
                            // then sent SIGKILL by its pid.
                            activityManager.killBackgroundProcesses(app.processName);
                            Process.sendSignal(app.pid, Process.SIGNAL_KILL);
                        }
                    }
                }
            }
        } else {
            SuviLogger.d("No apps are selected to kill");
        }
        return true;
    }
}
