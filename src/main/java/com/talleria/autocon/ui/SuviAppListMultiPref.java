/*
 * Multi-select preference listing installed apps, showing app names and storing package names.
 * Entries are pulled from PackageHelper the first time the dialog is built. Each dialog close
 * rebuilds the summary as the comma-joined names of the saved packages, or a no-app label.
 */
package com.talleria.autocon.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.util.PackageHelper;

import java.util.Set;

public class SuviAppListMultiPref extends MultiSelectListPreference {
    private static final int MAX_SUMMARY_LENGTH = 120;

    public SuviAppListMultiPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuviAppListMultiPref(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (this.getEntries() == null || this.getEntries().length == 0) {
            loadEntries();
        }
        super.onPrepareDialogBuilder(builder);
    }

    // Fill the entries with app names and the entry values with package names
    private void loadEntries() {
        // Slot 0 holds the package values and slot 1 the matching names. A null slot 0 triggers a
        // load, and if it is still null the entries stay unset. destroy() runs either way.
        if (PackageHelper.pkgAndNames[0] == null) {
            PackageHelper.loadEntries(getContext());
        }
        if (PackageHelper.pkgAndNames[0] != null) {
            this.setEntries(PackageHelper.pkgAndNames[1]);
            this.setEntryValues(PackageHelper.pkgAndNames[0]);
        }
        PackageHelper.destroy();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        updateSummary();
    }

    public void updateSummary() {
        if (this.getEntries() != null && this.getEntries().length > 0) {
            Set<String> selectedVals = getSharedPreferences().getStringSet(this.getKey(), null);
            StringBuilder sb = new StringBuilder();
            if (selectedVals != null) {
                for (String pkg : selectedVals) {
                    // Saved packages absent from the entry values give -1 and are skipped.
                    int index = this.findIndexOfValue(pkg);
                    if (index >= 0) {
                        sb.append(this.getEntries()[index]).append(",");
                    }
                }
            }
            // Every name gets a trailing comma. A short list drops its last character, e.g.
            // "Maps,Mail," becomes "Maps,Mail", while one over 120 characters is cut to its first
            // 118.
            this.setSummary(sb.length() > 0 ? (sb.length() > MAX_SUMMARY_LENGTH ? sb.substring(0, MAX_SUMMARY_LENGTH - 2) : sb.substring(0, sb.length() - 1)) : getContext().getResources().getString(R.string.lbl_no_app_selected));
        }
    }

    /**
     * Orders by name only, using case-sensitive String.compareTo.
     */
    class NamePkgHolder implements Comparable<NamePkgHolder> {
        public String name;
        public String pkg;

        NamePkgHolder(String name, String pkg) {
            this.name = name;
            this.pkg = pkg;
        }

        @Override
        public int compareTo(NamePkgHolder another) {
            return this.name.compareTo(another.name);
        }
    }
}
