/*
 * Runs the onboarding flow as a step machine held in Compose state, with steps such as picking a
 * picture, sharing it and Done, plus a Wi-Fi step inserted whenever the network drops. The picker
 * launcher fills selectedImageUri and moves to ShareImage. onResume moves from ShareImage to Done
 * once a shared preference marks the send as completed. Network callbacks switch in and out of
 * WifiRequired through onNetworkChanged. The step, the picked URI and the return step survive
 * recreation through the saved instance state, and onDestroy unregisters the network callback that
 * onCreate registered.
 */
package com.alteza.android;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.NetworkChangeCallback;
import app.NetworkMonitor;
import app.OnboardingContent;
import app.OnboardingInitializers;
import app.OnboardingStep;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class OnboardingActivity extends ComponentActivity {

    public static final int constantZero = 0;

    /**
     * Starts at Welcome; onCreate overwrites it when restoring saved state.
     */
    public final MutableState<OnboardingStep> step = SnapshotStateKt.mutableStateOf(OnboardingStep.Welcome, SnapshotStateKt.structuralEqualityPolicy());

    public final OnboardingStep getStep() {
        return (OnboardingStep) this.step.getValue();
    }

    public final void setStep(OnboardingStep value) {
        this.step.setValue(value);
    }
    public final MutableState<Uri> selectedImageUri = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
    /**
     * Starts as true and is replaced in onCreate with the monitor's current answer.
     */
    public final MutableState<Boolean> networkAvailable = SnapshotStateKt.mutableStateOf(true, SnapshotStateKt.structuralEqualityPolicy());
    /** Step to continue to when Wi‑Fi is back. */
    public OnboardingStep stepBeforeWifiRequired = OnboardingStep.SelectPicture;

    public final Lazy<NetworkMonitor> networkMonitor = LazyKt.lazy(new OnboardingInitializers(this, 6));

    public final ActivityResultLauncher<String> permissionLauncher;

    public OnboardingActivity() {
        ActivityResultContracts.GetContent contract = new ActivityResultContracts.GetContent();
        ActivityResultCallback<Uri> callback = uri -> {
            // A null URI means the picker returned nothing, so the step stays where it is.
            if (uri != null) {
                selectedImageUri.setValue(uri);
                setStep(OnboardingStep.ShareImage);
            }
        };
        // Registra el callback de resultado antes de que la Activity arranque
        permissionLauncher = registerForActivityResult(contract, callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restaurar estado si la Activity se recreó
        if (savedInstanceState == null) {
            // A fresh start clears any send_completed flag left by an earlier run, so onResume
            // cannot jump straight to Done.
            getSharedPreferences("onboarding_state", Context.MODE_PRIVATE).edit().remove("send_completed").apply();
        } else {
            String stepName = savedInstanceState.getString("state_step");
            OnboardingStep restoredStep = OnboardingStep.Welcome;
            if (stepName != null) {
                try {
                    // valueOf throws for a name that is not in the enum; the catch falls back to
                    // Welcome instead of crashing.
                    restoredStep = OnboardingStep.valueOf(stepName);
                } catch (Throwable ignored) {
                    restoredStep = OnboardingStep.Welcome;
                }
            }
            setStep(restoredStep);
            String uriStr = savedInstanceState.getString("state_selected_image_uri");
            selectedImageUri.setValue(uriStr != null ? Uri.parse(uriStr) : null);
            String wifiStepName = savedInstanceState.getString("state_step_before_wifi_required");
            if (wifiStepName != null) {
                try {
                    // Same fallback rule, but to SelectPicture, the field's own default.
                    stepBeforeWifiRequired = OnboardingStep.valueOf(wifiStepName);
                } catch (Throwable ignored) {
                    stepBeforeWifiRequired = OnboardingStep.SelectPicture;
                }
            }
        }

        // Comprobar estado de Wi‑Fi y escuchar cambios de red
        Lazy<NetworkMonitor> monitorLazy = networkMonitor;
        Boolean available = ((NetworkMonitor) monitorLazy.getValue()).isNetworkAvailable();
        networkAvailable.setValue(available);
        NetworkMonitor monitor = (NetworkMonitor) monitorLazy.getValue();
        Function1<Boolean, Unit> listener = isAvailable -> {
            onNetworkChanged(isAvailable);
            return Unit.INSTANCE;
        };
        // Registering only when no callback is held keeps a single registration per monitor.
        if (monitor.callback == null) {
            NetworkChangeCallback networkCallback = monitor.callback = new NetworkChangeCallback(listener, monitor);
            monitor.connectivityManager.registerDefaultNetworkCallback(networkCallback);
            // Calling the listener once with the current state applies the offline rule at once.
            // For example, starting offline on Welcome moves to WifiRequired.
            listener.invoke(monitor.isNetworkAvailable());
        }

        EdgeToEdge.enable(this);

        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        int transparent = Color.TRANSPARENT;
        getWindow().setStatusBarColor(transparent);
        getWindow().setNavigationBarColor(transparent);

        OnboardingContent content = new OnboardingContent(this, 0);
        ComponentActivityKt.setContent(this, null, (kotlin.jvm.functions.Function2) ComposableLambdaKt.composableLambdaInstance(1009200821, true, content));
    }

    /** Moves to the Wi-Fi step when the network goes, and back to the step before when it returns. */
    private void onNetworkChanged(boolean available) {
        // Example: on SelectPicture the network drops, so SelectPicture is kept and the step
        // becomes WifiRequired. When the network returns, the step goes back to SelectPicture.
        // Done is never interrupted, and a drop while already on WifiRequired keeps the earlier
        // return step.
        networkAvailable.setValue(available);
        OnboardingStep current = getStep();
        if (!available && current != OnboardingStep.WifiRequired && current != OnboardingStep.Done) {
            stepBeforeWifiRequired = current;
            setStep(OnboardingStep.WifiRequired);
        } else if (available && current == OnboardingStep.WifiRequired) {
            setStep(stepBeforeWifiRequired);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        outState.putString("state_step", getStep().name());
        // A missing URI is stored as a null string, which onCreate reads back as no selection.
        outState.putString("state_selected_image_uri", selectedImageUri.getValue() != null ? selectedImageUri.getValue().toString() : null);
        outState.putString("state_step_before_wifi_required", stepBeforeWifiRequired.name());
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only the share step can complete this way. The flag is read each time the activity comes
        // back to the foreground.
        if (getStep() == OnboardingStep.ShareImage) {
            if (getSharedPreferences("onboarding_state", Context.MODE_PRIVATE).getBoolean("send_completed", false)) {
                setStep(OnboardingStep.Done);
            }
        }
    }

    @Override
    public final void onDestroy() {
        NetworkMonitor monitor = (NetworkMonitor) networkMonitor.getValue();
        NetworkChangeCallback networkCallback = monitor.callback;
        if (networkCallback != null) {
            // Clearing the field after unregistering leaves the monitor in the unregistered state
            // that its null check in onCreate expects.
            monitor.connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        monitor.callback = null;
        super.onDestroy();
    }
}
