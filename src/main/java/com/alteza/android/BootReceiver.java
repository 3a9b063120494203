/*
 * Restarts AltezaService after the device finishes booting, when the keep-visible setting and the
 * permission checks allow it. Any other broadcast action is ignored. The receiver runs one pass of
 * checks and then either starts the service in the foreground or stops it.
 */
package com.alteza.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.PermissionChecks;

import kotlin.jvm.internal.Intrinsics;

import unnamed.SharedState;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null intent yields a null action, which fails the comparison and returns here.
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        if (!applicationContext.getSharedPreferences("alteza_settings", 0).getBoolean("keep_visible_in_background", true)) {
            return;
        }
        if (PermissionChecks.isMissingPermissions(context, true, true)) {
            return;
        }
        Context applicationContext2 = context.getApplicationContext();
        Intrinsics.checkNotNull(applicationContext2);
        boolean keepVisible = applicationContext2.getApplicationContext().getSharedPreferences("alteza_settings", 0).getBoolean("keep_visible_in_background", true);
        Integer serverPort = SharedState.INSTANCE.getCachedInteger();
        // A cached positive integer counts as an already running state; null or zero does not.
        boolean hasRunningState = serverPort != null && serverPort > 0;
        // Example: with permissions present, keepVisible true and a null cached value, shouldRun
        // is true, since either flag is enough.
        boolean shouldRun = (PermissionChecks.isMissingPermissions(applicationContext2, true, false) || !(keepVisible || hasRunningState)) ? false : true;
        if (shouldRun) {
            ContextCompat.startForegroundService(applicationContext2, new Intent(applicationContext2, AltezaService.class));
        } else {
            applicationContext2.stopService(new Intent(applicationContext2, AltezaService.class));
        }
    }
}
