/*
 * Base implementation of ManagedItem that keeps each item's last state and usage counters in
 * preferences, keyed by the concrete class's simple name. It also wraps the subclass toggle hooks.
 * turnOn and turnOff first clear the item's forced-off preference, then call turnOnInner or
 * turnOffInner. After a successful turn-on, items that opt in get a delayed off task scheduled.
 * Capability checks default to false and isOn to true, so subclasses override only what applies to
 * them.
 */
package com.talleria.autocon.managed;

import android.content.Context;

import com.talleria.autocon.task.DelayedManagedItemOffTask;
import com.talleria.autocon.timer.DelayedTaskHandlerFactory;
import com.talleria.autocon.util.Prefs;
import com.talleria.autocon.util.SuviLogger;

public abstract class BasicManagedItem implements ManagedItem {
    /**
     * Cached label, filled on the first getLabel call and reused afterwards, so the Context passed
     * to that first call decides its value.
     */
    private String myLabel = null;

    private final String lastStatePrefKey;
    private final String stringDesc;
    private final String turnOnCounterPref;
    private final String turnOffCounterPref;

    /**
     * Keys come from getClass(), so each subclass gets its own: for WiFi they are
     * "last_state_WiFi", "turn_on_counter_WiFi" and "turn_off_counter_WiFi". Renaming a subclass
     * leaves its stored values under the old keys.
     */
    public BasicManagedItem() {
        String sn = getClass().getSimpleName();
        this.lastStatePrefKey = "last_state_" + sn;
        this.stringDesc = sn;
        this.turnOnCounterPref = "turn_on_counter_" + stringDesc;
        this.turnOffCounterPref = "turn_off_counter_" + stringDesc;
    }

    @Override
    public boolean canBeTurnedOn() {
        return false;
    }

    @Override
    public boolean canBeTurnedOff() {
        return false;
    }

    @Override
    public String toString() {
        return stringDesc;
    }

    @Override
    public boolean getLastState(Context ctx) {
        return Prefs.getBoolean(ctx, lastStatePrefKey);
    }

    @Override
    public void saveState(Context ctx) {
        // A disabled item is recorded as OFF whatever its real state, because isOn is queried only
        // when isEnabled is true.
        boolean on = false;

        if (isEnabled(ctx)) {
            on = isOn(ctx);
        }

        SuviLogger.d("saving state " + this + "=" + (on ? "ON" : "OFF"));
        Prefs.putBoolean(ctx, lastStatePrefKey, on);

    }

    @Override
    public boolean canBeInvokedPeriodicallyInBackground() {
        return false;
    }

    @Override
    public boolean canCollectStats() {
        return false;
    }

    @Override
    public boolean isEnabled(Context ctx) {
        // Enabled means the boolean stored under the subclass's master preference key is true.
        String key = getMasterPreference();
        return Prefs.getBoolean(ctx, key);
    }

    @Override
    public void incrementTurnOnCounter(Context ctx) {
        Prefs.incrementCounterPref(ctx, turnOnCounterPref, 1);
    }

    @Override
    public void incrementTurnOffCounter(Context ctx) {
        Prefs.incrementCounterPref(ctx, turnOffCounterPref, 1);
    }

    @Override
    public int getStatsTurnOn(Context ctx) {
        return Prefs.getInt(ctx, turnOnCounterPref);
    }

    @Override
    public int getStatsTurnOff(Context ctx) {
        return Prefs.getInt(ctx, turnOffCounterPref);
    }

    @Override
    public String getLabel(Context ctx) {
        // Looks up a string resource named "lbl_" plus the simple class name, e.g. "lbl_Data". If
        // no such resource exists, getIdentifier yields 0 and getString throws.
        if (myLabel == null) {
            String sn = getClass().getSimpleName();
            myLabel = ctx.getResources().getString(ctx.getResources().getIdentifier("lbl_" + sn, "string",
                    ctx.getPackageName()));
        }

        return myLabel;
    }

    @Override
    public long getExecutionDelayMillis(Context ctx) {
        String pref = getExecutionDelayMillisPref();
        // A null or empty preference key, which is what the base class returns, gives 0 without
        // reading preferences.
        return (pref != null && pref.length() > 0) ? Prefs.getLong(ctx, pref) : 0;
    }

    @Override
    public boolean shouldDelayExecution(Context ctx) {
        return false;
    }

    public String getExecutionDelayMillisPref() {
        return null;
    }

    @Override
    public boolean isOn(Context ctx) {
        return true;
    }

    @Override
    public boolean turnOff(Context ctx) {
        resetForcedOffStatus(ctx);
        return turnOffInner(ctx);
    }

    @Override
    public boolean turnOn(Context ctx) {
        resetForcedOffStatus(ctx);
        boolean ret = turnOnInner(ctx);
        long delay = getDelayedTurnOffDelay();
        // Scheduling happens only when turnOnInner succeeded, the subclass opts in through
        // supportsDelayedTurnOff and the delay is positive. The task receives the fully qualified
        // class name. With the default delay, a successful turn-on schedules it 90000 ms later.
        if (ret && supportsDelayedTurnOff(ctx) && delay > 0) {
            DelayedTaskHandlerFactory.executeAfterDelay(ctx, DelayedManagedItemOffTask.class, delay, getClass().getName());
        }

        return ret;
    }

    public boolean turnOnInner(Context ctx) {
        return false;
    }

    public long getDelayedTurnOffDelay() {
        // 90 seconds. Subclasses may extend it; Data adds 30 seconds.
        return 90 * 1000;
    }

    public boolean turnOffInner(Context ctx) {
        return false;
    }

    @Override
    public boolean isConnected(Context ctx) {
        return false;
    }

    @Override
    public boolean shouldSaveState() {
        return false;
    }

    @Override
    public String getForcedTurnOffPref() {
        return null;
    }

    @Override
    public boolean serviceRestartRequiredWhenMasterSettingsChanges() {
        return false;
    }

    @Override
    public boolean delayedTurnOff(Context ctx) {
        return false;
    }

    @Override
    public boolean delayedTurnOn(Context ctx) {
        return false;
    }

    public boolean supportsDelayedTurnOff(Context ctx) {
        return false;
    }

    /**
     * Does nothing when the item defines no forced-off key. Otherwise it writes false to that key
     * before every turnOn and turnOff.
     */
    private void resetForcedOffStatus(Context ctx) {
        String forcePref = getForcedTurnOffPref();
        if (forcePref != null && forcePref.length() > 0) {
            Prefs.putBoolean(ctx, forcePref, false);
        }
    }
}
