package com.alteza.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.PermissionChecks;

import e4.k_2;

import g4.a_2;

public final class BootReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        k_2.e("context", context);
        if (!k_2.a(intent != null ? intent.getAction() : null, "android.intent.action.BOOT_COMPLETED")) {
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
        k_2.b(applicationContext2);
        boolean keepVisible = applicationContext2.getApplicationContext().getSharedPreferences("alteza_settings", 0).getBoolean("keep_visible_in_background", true);
        boolean hasRunningState = a_2.e > 0;
        boolean shouldRun = (PermissionChecks.isMissingPermissions(applicationContext2, true, false) || !(keepVisible || hasRunningState)) ? false : true;
        int serviceConstant = AltezaForegroundService.constantZero;
        if (shouldRun) {
            n1.a_2.i(applicationContext2, new Intent(applicationContext2, AltezaForegroundService.class));
        } else {
            applicationContext2.stopService(new Intent(applicationContext2, AltezaForegroundService.class));
        }
    }
}
