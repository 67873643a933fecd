/*
 * Starts WedgeService when it receives any broadcast, but only while the stored autostart_switch
 * preference is on. MainActivity also calls isAutoStartEnabled at launch to decide whether to
 * start the service itself.
 */
package com.norrelix.rfidwedgeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class AutostartHandler extends BroadcastReceiver {

    public static final String TAG = "AutostartHandler";

    public static boolean isAutoStartEnabled(Context ctx)
    {
        // The false default means autostart stays off until the switch has been stored as on.
        boolean isAutoStart = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("autostart_switch",  false);

        Log.i(TAG, "AutostartHandler::isAutoStartEnabled: " + (isAutoStart ? "YES" : "NO"));
        return isAutoStart;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        if (isAutoStartEnabled(context))
        {
            Intent myIntent = new Intent(context, WedgeService.class);

            // From API 26 the foreground start is used, and the platform then expects the started
            // service to enter the foreground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(myIntent);
            } else {
                context.startService(myIntent);
            }
        }
    }
}
