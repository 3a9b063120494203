package com.alteza.android;

import Q2.u0_2;

import Y.b_2;
import Y.h0_2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import app.PermissionChecks;
import app.PermissionStatus;
import app.PermissionsContent;

import c.k_2;
import c.l_2;

import d.a_2;

import g0.d_2;

import java.lang.reflect.InvocationTargetException;

public final class PermissionsActivity extends k_2 {
    public static final int constantZero = 0;
    public static final String EXTRA_RETURN_TO_CALLER = "extra_return_to_caller";
    public boolean requestedOnce;
    public final h0_2 permissionState = b_2.p(new PermissionStatus(false, false));

    public final void proceedToMain() {
        if (getIntent().getBooleanExtra(EXTRA_RETURN_TO_CALLER, false)) {
            finish();
            return;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        l_2.b(this);
        if (Build.VERSION.SDK_INT >= 29) {
            B3.b_2.t(getWindow());
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        this.permissionState.setValue(PermissionChecks.currentStatus(this));
        PermissionsContent content = new PermissionsContent(this, 0);
        a_2.a(this, new d_2(content, true, -1412554325));
        PermissionStatus initialStatus = PermissionChecks.currentStatus(this);
        if (!initialStatus.needsStorage && !initialStatus.needsNotifications) {
            proceedToMain();
            return;
        }
        PermissionStatus status = PermissionChecks.currentStatus(this);
        S3.b_2 permissions = u0_2.C();
        if (status.needsStorage) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (status.needsNotifications && Build.VERSION.SDK_INT >= 33) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        String[] requested = (String[]) u0_2.m(permissions).toArray(new String[0]);
        if (requested.length == 0) {
            return;
        }
        boolean shouldRequest = !this.requestedOnce;
        if (!shouldRequest) {
            int length = requested.length;
            boolean anyShouldShowRationale = false;
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                }
                String permission = requested[index];
                boolean shouldShow;
                if (Build.VERSION.SDK_INT >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                    if (Build.VERSION.SDK_INT >= 32) {
                        shouldShow = shouldShowRequestPermissionRationale(permission);
                    } else if (Build.VERSION.SDK_INT == 31) {
                        try {
                            shouldShow = ((Boolean) PackageManager.class.getMethod("shouldShowRequestPermissionRationale", String.class).invoke(getApplication().getPackageManager(), permission)).booleanValue();
                        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                            shouldShow = shouldShowRequestPermissionRationale(permission);
                        }
                    } else {
                        shouldShow = shouldShowRequestPermissionRationale(permission);
                    }
                } else {
                    shouldShow = false;
                }
                if (shouldShow) {
                    anyShouldShowRationale = true;
                    break;
                }
                index++;
            }
            shouldRequest = anyShouldShowRationale;
        }
        if (shouldRequest) {
            n1.a_2.h(this, requested, 100);
            this.requestedOnce = true;
        }
    }

    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        e4.k_2.e("permissions", permissions);
        e4.k_2.e("grantResults", grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            this.permissionState.setValue(PermissionChecks.currentStatus(this));
            for (int result : grantResults) {
                if (result != 0) {
                    return;
                }
            }
            proceedToMain();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.permissionState.setValue(PermissionChecks.currentStatus(this));
        PermissionStatus status = PermissionChecks.currentStatus(this);
        if (!status.needsStorage && !status.needsNotifications) {
            proceedToMain();
        }
    }
}
