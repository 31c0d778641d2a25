/*
 * Runs a connection self-test as an AsyncTask behind a non-cancelable progress dialog. The worker
 * thread checks WiFi, Data and Auto Sync through Suvi.testItem and then root access. It pauses 500
 * ms before each step and publishes a label for it. The collected report is shown in an alert when
 * the task finishes.
 */
package com.talleria.autocon.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talleria.autocon.lib.R;
import com.talleria.autocon.managed.item.AutoSync;
import com.talleria.autocon.managed.item.Data;
import com.talleria.autocon.managed.item.ManagedItemsFactory;
import com.talleria.autocon.managed.item.WiFi;
import com.talleria.autocon.util.Root;
import com.talleria.autocon.util.Suvi;

// Tests the managed connections in the background and shows the results
public class TestConnections extends AsyncTask<Void, String, String> {
    private ProgressDialog dialog;
    private Context ctx = null;
    private boolean shouldExecute = true;

    public TestConnections(Context cntx) {
        ctx = cntx;
        dialog = new ProgressDialog(ctx);
    }

    // can use UI thread here
    @Override
    protected void onPreExecute() {
        dialog.setMessage("Starting test");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // can use UI thread here
    @Override
    protected void onProgressUpdate(final String... progress) {
        // All passed strings are concatenated; each publishProgress call here passes one label, so
        // the dialog shows just that label.
        String currentProgMsg = "";
        for(String msg : progress) {
            currentProgMsg = currentProgMsg + msg;
        }
        dialog.setMessage(currentProgMsg);
    }

    // can use UI thread here
    @Override
    protected void onPostExecute(final String msg) {
        // A dialog no longer showing at completion counts as a user cancel and suppresses the
        // results; a null or empty report is dropped too.
        boolean userCancelled = false;
        if (!dialog.isShowing()) {
            userCancelled = true;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // update the UI immediately after the task is executed
        if (!shouldExecute|| userCancelled || msg == null || msg.length() == 0) {
            return;
        }
        new AlertDialog.Builder(ctx).setTitle("Test results").setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected String doInBackground(final Void... args) {
        if (!shouldExecute) {
            return "";
        }
        String retVal;
        try {
            StringBuilder sb = new StringBuilder();
            // Each section is the item name followed by the text from Suvi.testItem, with blank
            // lines between sections and root reported as OK or FAILED.
            Thread.sleep(500);
            // Test WIFI
            publishProgress("Testing WiFi...");
            sb.append("WiFi");
            Thread.sleep(500);
            sb.append(Suvi.testItem(ManagedItemsFactory.getManagedItem(WiFi.class), ctx));
            // Test Data
            publishProgress("Testing Data...");
            sb.append("\n\nData");
            Thread.sleep(500);
            sb.append(Suvi.testItem(ManagedItemsFactory.getManagedItem(Data.class), ctx));
            // Test Auto Sync
            publishProgress("Testing Auto Sync...");
            sb.append("\n\nAuto Sync");
            Thread.sleep(500);
            sb.append(Suvi.testItem(ManagedItemsFactory.getManagedItem(AutoSync.class), ctx));
            // Test Root Access
            publishProgress("Testing Root access...");
            sb.append("\n\nRoot Access......");
            Thread.sleep(500);
            boolean rootGranted =  Root.checkRoot();
            sb.append(rootGranted ? "OK" : "FAILED");
            retVal = sb.toString();
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, becomes the report text, so the alert
            // still appears carrying the error.
            retVal = "Caught exception - " + e;
        }
        return retVal;
    }
}
