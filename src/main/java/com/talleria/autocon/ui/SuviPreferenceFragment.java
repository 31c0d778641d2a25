/*
 * Builds the settings screen from its XML resource and wires change handling into it. onCreate
 * walks every stored value, binding list preferences to one shared SuviPreferenceChangeHandler and
 * collecting app-list preferences. It then binds fixed keys, restart-sensitive master preferences
 * and host-supplied handlers, replays the stored current state and starts AppListLoader. onPause
 * and onResume compare the stored current state, so a change made while the screen was away is
 * shown on return.
 */
package com.talleria.autocon.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.managed.ManagedItem;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.Suvi;
import com.talleria.autocon.util.SuviLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SuviPreferenceFragment extends PreferenceFragment {
    private String lastStateWhenPaused = null;

    /**
     * Memoises lookups by key during onCreate. A key with no preference is stored as null, and
     * since get also returns null for it, that key is looked up again on every call.
     */
    public Preference findPreference(Map<String, Preference> cache, String key) {
        Preference pref = cache.get(key);
        if (pref == null) {
            pref = findPreference(key);
            cache.put(key, pref);
        }
        return pref;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.auto_con_prefs);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SuviPreferenceChangeHandler preferenceChangeHandler = new SuviPreferenceChangeHandler();
        Map<String, Preference> tmpPrefCache = new HashMap<String, Preference>();
        SuviLogger.i("Loading all preferences");
        List<Preference> appListPrefList = new ArrayList<Preference>();
        // Only keys that already have a stored value are visited, so a list preference never saved
        // gets no handler here unless an explicit bind below reaches it.
        for (Iterator<?> itr = sp.getAll().entrySet().iterator(); itr.hasNext(); ) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) itr.next();
            SuviLogger.i("preference [" + e.getKey() + "]=[" + e.getValue() + "]");
            Preference pref = findPreference(tmpPrefCache,(String) e.getKey());
            if (pref != null && pref instanceof ListPreference) {
                //list preference found - update summary accordingly
                bindSpecialPrefToSpecialAction(preferenceChangeHandler, pref);
            }
            // MultiSelectListPreference is not a ListPreference subclass, so app-list preferences
            // are only collected here, not bound.
            if (pref != null && pref instanceof SuviAppListMultiPref) {
                appListPrefList.add(pref);
            }
        }
        SuviLogger.i("Done - Loading all preferences");
        // On Lollipop and above with root access off, every key in Prefs.rootPrefs is unchecked,
        // and each of those keys has to name a CheckBoxPreference for the cast to hold.
        if (Suvi.isLollipop() && !Prefs.getBoolean(getPreferenceManager().getSharedPreferences(), "pref_root_access")) {
            for (String rp : Prefs.rootPrefs) {
                CheckBoxPreference cp = (CheckBoxPreference) findPreference(tmpPrefCache, rp);
                cp.setChecked(false);
            }
        }
        bindSpecialPrefToSpecialAction(tmpPrefCache, preferenceChangeHandler, "pref_notification_click_action");
        bindSpecialPrefToSpecialAction(tmpPrefCache, preferenceChangeHandler, "pref_root_access");
        bindSpecialPrefToSpecialAction(tmpPrefCache, preferenceChangeHandler, "pref_additional_logging");
        SparseArray<ManagedItem> scrManagedItems = ManagedItemsFactory.getAllManagedItems();
        for (int i = 0; i < scrManagedItems.size(); i++) {
            // Managed items that need a restart have their master preference routed to the
            // handler, which restarts the service when that key changes.
            if (scrManagedItems.valueAt(i).serviceRestartRequiredWhenMasterSettingsChanges())  {
                bindSpecialPrefToSpecialAction(tmpPrefCache, preferenceChangeHandler, scrManagedItems.valueAt(i).getMasterPreference());
            }
        }
        // The host must be an AutoConPreferenceActivity. Each supplied listener replaces whatever
        // was bound to its key, and the title gains a "++" prefix. For a ListPreference key the
        // listener must be a SuviPreferenceChangeHandler, because the binding casts it to set the
        // summary.
        Map<String, Preference.OnPreferenceChangeListener> additionalActions = ((AutoConPreferenceActivity) getActivity()).getAdditionalPrefChangeHandlers();
        if (additionalActions != null) {
            for (Iterator<Map.Entry<String, Preference.OnPreferenceChangeListener>> iterator = additionalActions.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Preference.OnPreferenceChangeListener> entry = iterator.next();
                Preference pref = findPreference(tmpPrefCache, entry.getKey());
                pref.setTitle("++" + pref.getTitle());
                bindSpecialPrefToSpecialAction(tmpPrefCache, entry.getValue(), entry.getKey());
            }
        }

        // Set start values for preferences that should be in sync with managed controls
        Preference pref = findPreference(tmpPrefCache, "pref_current_state");
        // Passing the stored value through the bound listener runs the current-state logic once at
        // start. An unset state arrives as an empty string, which setListSummary treats as unknown
        // and resets to the first entry.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref,
                PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(), ""));

        new AppListLoader(appListPrefList).execute();
    }

    /**
     * A missing preference is only logged; the null is passed on and ignored by the other
     * overload.
     */
    private void bindSpecialPrefToSpecialAction(Map<String, Preference> tmpPrefCache, Preference.OnPreferenceChangeListener onPreferenceChangeListener, String prefKey) {
        Preference preference = findPreference(tmpPrefCache, prefKey);
        if (preference == null) {
            SuviLogger.i(prefKey + " has no associated preference");
        }
        bindSpecialPrefToSpecialAction(onPreferenceChangeListener, preference);
    }

    private void bindSpecialPrefToSpecialAction(Preference.OnPreferenceChangeListener onPreferenceChangeListener, Preference preference) {
        if (preference != null) {
            preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
            if (preference instanceof ListPreference) {
                //list preference found - update summary accordingly
                ((SuviPreferenceChangeHandler) onPreferenceChangeListener).setListSummary(preference,
                        PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
            }
        }
    }

    // Note the last state when user navigates away from this activity
    @Override
    public void onPause() {
        super.onPause();
        // Recorded so onResume can tell whether the current state changed while the screen was not
        // in front.
        lastStateWhenPaused = Prefs.getString(getActivity(), "pref_current_state");
    }

    @Override
    public void onResume() {
        super.onResume();
        String curState = Prefs.getString(getActivity(), "pref_current_state");
        // check current state with last saved state, save and update display if there is a difference
        if (lastStateWhenPaused != null && lastStateWhenPaused.length() > 0 && !lastStateWhenPaused.equals(curState)) {
            // Reached only when a non-empty state was recorded at pause and differs from the
            // stored one.
            Preference preference = findPreference("pref_current_state");
            Suvi.disableEnableAllButCurrState(getPreferenceManager());
            // Paused shows the resume time as its summary instead of the entry label. States other
            // than Paused, Enabled or Disabled change nothing beyond the control toggling.
            if ("Paused".equals(curState)) {
                String resTime = Suvi.getResumeTimeString(getActivity());
                if (preference != null) {
                    ((ListPreference) preference).setValue("Paused");
                    preference.setSummary(resTime);
                }
            } else if ("Enabled".equals(curState) || "Disabled".equals(curState)) {
                ((ListPreference) preference).setValue(curState);
                ((SuviPreferenceChangeHandler) preference.getOnPreferenceChangeListener()).setListSummary(preference, curState);
            }
        }
    }

}
