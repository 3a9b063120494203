/*
 * Asks for the storage and notification permissions the app still lacks. Once none are missing, it
 * moves on to MainActivity or back to the caller. permissionState mirrors
 * PermissionChecks.currentStatus for the Compose content and is refreshed in onCreate, after each
 * request result and on every resume. onCreate requests the missing permissions with request code
 * 100. onRequestPermissionsResult proceeds only when every result is a grant, and onResume
 * proceeds when a later check finds nothing missing.
 */
package com.alteza.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.core.app.ActivityCompat;

import app.PermissionChecks;
import app.PermissionStatus;
import app.PermissionsContent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionsActivity extends ComponentActivity {
    public static final int constantZero = 0;
    public static final String EXTRA_RETURN_TO_CALLER = "extra_return_to_caller";
    public boolean requestedOnce;
    public final MutableState<PermissionStatus> permissionState = SnapshotStateKt.mutableStateOf(new PermissionStatus(false, false), SnapshotStateKt.structuralEqualityPolicy());

    /**
     * With EXTRA_RETURN_TO_CALLER set, finishing returns to whatever launched this screen.
     * Otherwise MainActivity is started first, then this screen finishes so that back does not
     * return to it.
     */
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
        EdgeToEdge.enable(this);
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The state is set before setContent, so the first frame shows the current status.
        this.permissionState.setValue(PermissionChecks.currentStatus(this));
        PermissionsContent content = new PermissionsContent(this, 0);
        // A ComposableLambda is a Function2<Composer, Integer, Object>: the raw cast gives it the
        // Unit-returning form setContent declares, as compiled Kotlin passes it.
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-1412554325, true, content));
        PermissionStatus initialStatus = PermissionChecks.currentStatus(this);
        // When nothing is missing, no request is made at all, and the screen closes right after
        // setting its content.
        if (!initialStatus.needsStorage && !initialStatus.needsNotifications) {
            proceedToMain();
            return;
        }
        PermissionStatus status = PermissionChecks.currentStatus(this);
        List<String> permissions = new ArrayList<>();
        if (status.needsStorage) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that level the
        // need is not requested.
        if (status.needsNotifications && Build.VERSION.SDK_INT >= 33) {
            permissions.add("android.permission.POST_NOTIFICATIONS");
        }
        String[] requested = permissions.toArray(new String[0]);
        // The list is empty when only notifications are needed below API 33. The screen then stays
        // until a resume finds nothing missing.
        if (requested.length == 0) {
            return;
        }
        // The first request always goes out. After that, a new one is sent only if some requested
        // permission should show a rationale.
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
                // Below API 33, POST_NOTIFICATIONS never counts toward a rationale. The first
                // permission that needs a rationale ends the scan.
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
            // Request code 100 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, requested, 100);
            this.requestedOnce = true;
        }
    }

    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            this.permissionState.setValue(PermissionChecks.currentStatus(this));
            // Empty arrays mean the request was interrupted: a cancellation, not a grant.
            if (grantResults.length == 0) {
                return;
            }
            // A zero result is PERMISSION_GRANTED. For example, results {0, -1} return at the
            // second entry and keep the screen open.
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
        // Covers permissions granted outside this screen, such as in system settings, while it was
        // in the background.
        this.permissionState.setValue(PermissionChecks.currentStatus(this));
        PermissionStatus status = PermissionChecks.currentStatus(this);
        if (!status.needsStorage && !status.needsNotifications) {
            proceedToMain();
        }
    }
}
