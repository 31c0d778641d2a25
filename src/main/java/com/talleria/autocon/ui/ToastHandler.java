/*
 * Shows a Toast per message, with text under Suvi.TOAST_KEY and duration under
 * Suvi.TOAST_DELAY_KEY; a missing duration reads as 0.
 */
package com.talleria.autocon.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talleria.autocon.util.Suvi;

// Handler for asynchronous Toast operation
public class ToastHandler extends Handler {
    private Context appContext;

    /**
     * Must be set before the first message, since the toast is built with it.
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void handleMessage(Message msg) {
        String strMsg = msg.getData().getString(Suvi.TOAST_KEY);
        int duration = msg.getData().getInt(Suvi.TOAST_DELAY_KEY);
        Toast.makeText(appContext, strMsg, duration).show();
    }
}
