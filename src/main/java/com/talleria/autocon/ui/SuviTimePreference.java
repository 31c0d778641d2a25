/*
 * Time-of-day preference shown as a dialog around one TimePicker that is created once and reused.
 * The picker is the source of truth: getSummary formats its hour and minute, and that text is what
 * the change listener sees and what gets persisted. The picker is set from the persisted string,
 * falling back to the summary or noon.
 */
package com.talleria.autocon.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.talleria.autocon.lib.R;

public class SuviTimePreference extends DialogPreference {
    private TimePicker picker = null;

    public SuviTimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public SuviTimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    public SuviTimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
        picker = new TimePicker(ctxt);
        setPositiveButtonText(R.string.set);
        setNegativeButtonText(R.string.cancel);
        setPicker();
    }

    @Override
    protected View onCreateDialogView() {
        // The reused picker may still sit in the previous dialog's frame, and a view can have only
        // one parent, so it is detached first.
        if (picker.getParent() != null) {
            ((FrameLayout) picker.getParent()).removeView(picker);
        }
        setPicker();
        return (picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Focus is cleared so the picker's fields let go before the time is read.
        picker.clearFocus();
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            final String sum = (String) getSummary();
            if (callChangeListener(sum)) {
                setSummary(sum);
                persistString(sum);
                notifyChanged();
            } else {
                // the time was refused: the picker goes back to the stored one
                setPicker();
            }
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        setPicker((String) defaultValue);
    }

    private void setPicker() {
        setPicker(null);
    }

    private void setPicker(String defaultValue) {
        // a summary that is missing or not a time falls back to noon
        String summary = super.getSummary() == null ? "" : super.getSummary().toString();
        // defaultValue is used only when its colon sits at index 2, so "07:30" passes but "7:30"
        // does not. Otherwise the superclass summary is used if it looks like H:MM or HH:MM, else
        // "12:00". A persisted string still wins over whichever default is chosen.
        String s = getPersistedString((defaultValue == null || defaultValue.length() == 0 || defaultValue.indexOf(":") != 2) ? (summary.matches("\\d{1,2}:\\d{2}") ? summary : "12:00") : defaultValue);
        String[] units = s.split(":");
        int hrs = Integer.parseInt(units[0]);
        int mins = Integer.parseInt(units[1]);
        picker.setCurrentHour(hrs);
        picker.setCurrentMinute(mins);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setPicker((String) (defaultValue == null ? getPersistedString("12:00") : defaultValue));
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        if (!disableDependent) {
            // When the dependency re-enables this preference, the picker's current time is saved.
            persistString(this.getSummary().toString());
        }
    }

    @Override
    public CharSequence getSummary() {
        // Minutes are zero-padded but hours are not, so 7 and 5 give "7:05".
        return new StringBuilder().append(picker.getCurrentHour()).append(":").append(picker.getCurrentMinute() < 10 ? "0" + picker.getCurrentMinute() : picker.getCurrentMinute()).toString();
    }
}
