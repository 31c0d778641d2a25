package com.talleria.autocon.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.SparseArray;
import android.widget.Toast;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.service.ServiceManager;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

public class SuviPreferenceChangeHandler implements Preference.OnPreferenceChangeListener {

    // Dialog to be shown when user attempts to enable Root data restore in Lollipop (or above) without enabling Root in the 1st place
    private Dialog lollipopDataErrorAlert;

    // Update list preference summary to displayed values - falls back to the first entry for unknown values
    public void setListSummary(Preference listPref, Object newValue) {
        String stringValue = newValue.toString();
        ListPreference listPreference = (ListPreference) listPref;
        int vIdx = listPreference.findIndexOfValue(stringValue);
        // An unknown value resets the list to its first entry, so the summary shows that entry.
        if (vIdx < 0) {
            listPreference.setValueIndex(0);
            vIdx = 0;
        }
        listPref.setSummary(listPreference.getEntries()[vIdx]);
    }

    // Set summary for list prefs and handle special preferences, restarting the service where required
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SuviLogger.i("SuviPreferenceChangeHandler.onPreferenceChange " + preference + " new value = " + newValue);
        if (preference instanceof ListPreference) {
            //list preference was changed, update summary accordingly
            setListSummary(preference, newValue);
        }
        // See if this preference change would require a service restart
        boolean serviceRestartRequired = false;
        // A restart is needed when the changed key is the master preference of an item that asks
        // for one. The first match is enough.
        SparseArray<ManagedItem> managedItems = ManagedItemsFactory.getAllManagedItems();
        for (int i = 0; i < managedItems.size(); i++) {
            if (managedItems.valueAt(i).getMasterPreference().equals(preference.getKey()) && managedItems.valueAt(i).serviceRestartRequiredWhenMasterSettingsChanges()) {
                serviceRestartRequired = true;
                break;
            }
        }

        boolean retval = true;
        if ("pref_additional_logging".equals(preference.getKey())) {
            SuviLogger.d("Setting Additional logging = " + newValue);
            // Applied immediately. Any value other than "true" (case ignored) turns info logs off.
            SuviLogger.ENABLE_INFO_LOGS = Boolean.valueOf(newValue.toString());
        }
        if ("pref_current_state".equals(preference.getKey())) {
            // Save the changed state, disable/enable controls and notify on status bar
            String selected = newValue.toString();
            // The new state is stored before the controls and notification are updated, not after
            // this listener returns.
            Prefs.putString(preference.getSharedPreferences(), preference.getKey(), selected);
            Suvi.disableEnableAllButCurrState(preference.getPreferenceManager());

            Context ctx = preference.getContext();
            Suvi.handleEnableDisablePause(ctx, selected, preference);

            retval = true;
        } else if ("pref_notification_click_action".equals(preference.getKey())) {
            Prefs.putString(preference.getSharedPreferences(), preference.getKey(), newValue.toString());
            // Forced whatever the managed items say.
            serviceRestartRequired = true; //This setting requires a service restart
            retval = true;
        } else if ("pref_manage_bt".equals(preference.getKey())) {
            // Enabling only shows a warning. retval stays true, so the change is still accepted.
            if ("true".equals(newValue.toString())) {
                Toast.makeText(preference.getContext(), R.string.bt_warn, Toast.LENGTH_LONG).show();
            } else {
                retval = true;
            }
        } else if (Suvi.isLollipop() && Prefs.rootPrefs.contains(preference.getKey())) {
            if ("true".equals(newValue.toString())) {
                if (!Prefs.getBoolean(preference.getSharedPreferences(), "pref_root_access")) {
                    getLollipopDataErrorAlertDialog(preference.getContext()).show();
                    retval = false;
                }
            } else {
                retval = true;
            }
        } else if ("pref_root_access".equals(preference.getKey())) {
            if ("true".equals(newValue.toString())) {
                // If the user attempts to enable root access, check in the background whether it is available
                new RootUI((CheckBoxPreference) preference).execute();
                // Rejected here so the box stays unchecked while the background check runs. The
                // checkbox itself is passed to RootUI.
                retval = false;
            } else {
                if (Suvi.isLollipop()) {
                    // Disable all available Lollipop (and above) Restore mechanisms as well, Root access is now disabled
                    for (String cp : Prefs.rootPrefs) {
                        // Each key in rootPrefs must be a CheckBoxPreference with a listener
                        // bound. Its own listener is called with false, so its side effects run as
                        // for a user change.
                        CheckBoxPreference rPref = (CheckBoxPreference) preference.getPreferenceManager().findPreference(cp);
                        rPref.setChecked(false);
                        rPref.getOnPreferenceChangeListener().onPreferenceChange(rPref, false);
                    }
                }
                retval = true;
            }
        }

        // Restart only for accepted changes.
        if (retval && serviceRestartRequired) {
            ServiceManager.getInstance().startAndBindService(preference.getContext());
        }
        return retval;
    }

    public Dialog getLollipopDataErrorAlertDialog(Context ctx) {
        // Built once and reused, tied to the context of the first call.
        if (lollipopDataErrorAlert == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(R.string.lillipop_data_err);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });
            lollipopDataErrorAlert = builder.create();
        }
        return lollipopDataErrorAlert;
    }
}
