/*
 * Broadcast receiver that acts only on boot completion and starts HelperSQL as a service when the
 * boot preference is true and the overlay permission check passes.
 */
package com.ixledex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.ads.OverlayPermission;
import app.ads.PrefKeys;
import app.ads.PrefsHelper;

/**
 * Starts the bubble after boot when "start at boot" is set (changeable only once pro) and the
 * overlay permission is still granted.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && PrefsHelper.getPrefs(context).getBoolean(PrefKeys.bootFlag, false)
                && OverlayPermission.hasOverlayPermission(context)) {
            // From Android 8.0 on, a plain startService from the background is refused, so
            // startForegroundService is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, HelperSQL.class));
            } else {
                context.startService(new Intent(context, HelperSQL.class));
            }
        }
    }
}
