package com.alteza.android;

import C.g0_2;

import H2.a_2;

import O4.l_2;

import Q3.m_2;

import U0.z_2;

import Y.b_2;
import Y.h0_2;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.lifecycle.o_2;
import androidx.lifecycle.x_2;

import app.NetworkChangeCallback;
import app.NetworkMonitor;
import app.OnboardingContent;
import app.OnboardingInitializers;
import app.OnboardingStep;

import b4.j_2;

import c.i;
import c.k_2;

import com.google.gson.internal.e_2;

import f.d_2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class OnboardingActivity extends k_2 {

    public static final int constantZero = 0;

    public final h0_2 step = b_2.p(OnboardingStep.Welcome);

    public final OnboardingStep getStep() {
        return (OnboardingStep) this.step.getValue();
    }

    public final void setStep(OnboardingStep value) {
        this.step.setValue(value);
    }
    public final h0_2 selectedImageUri = b_2.p(null);
    public final h0_2 networkAvailable = b_2.p(true);
    /** Step to continue to when Wi‑Fi is back. */
    public OnboardingStep stepBeforeWifiRequired = OnboardingStep.SelectPicture;

    public final m_2 networkMonitor = l_2.G(new OnboardingInitializers(this, 6));

    public final g0_2 permissionLauncher;

    public OnboardingActivity() {
        e_2 contract = new e_2(2);
        a_2 callback = new a_2(2, this);
        // Registra el callback de resultado antes de que la Activity arranque
        i registry = m;
        e4.k_2.e("registry", registry);
        String key = "activity_rq#" + l.getAndIncrement();
        e4.k_2.e("key", key);
        x_2 lifecycle = e;
        if (lifecycle.d.compareTo(o_2.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.d
                    + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message.toString());
        }
        LinkedHashMap keyToRequestCode = registry.b;
        if ((Integer) keyToRequestCode.get(key) == null) {
            f.e_2 nextCode = f.e_2.f;
            j_2 codes = new j_2(2, nextCode, new z_2(25));
            Iterator iterator = new l4.a_2(codes).iterator();
            Number number;
            int code;
            Map requestCodeToKey;
            do {
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException("Sequence contains no element matching the predicate.");
                }
                number = (Number) iterator.next();
                code = number.intValue();
                requestCodeToKey = registry.a;
            } while (requestCodeToKey.containsKey(code));
            int requestCode = number.intValue();
            requestCodeToKey.put(requestCode, key);
            keyToRequestCode.put(key, requestCode);
        }
        LinkedHashMap containers = registry.c;
        d_2 container = (d_2) containers.get(key);
        if (container == null) {
            container = new d_2(lifecycle);
        }
        f.b_2 observer = new f.b_2(registry, key, callback, contract);
        container.a.a(observer);
        container.b.add(observer);
        containers.put(key, container);
        permissionLauncher = new g0_2(registry, key, contract, 12);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restaurar estado si la Activity se recreó
        if (savedInstanceState == null) {
            getSharedPreferences("onboarding_state", Context.MODE_PRIVATE).edit().remove("send_completed").apply();
        } else {
            String stepName = savedInstanceState.getString("state_step");
            OnboardingStep restoredStep = OnboardingStep.Welcome;
            if (stepName != null) {
                try {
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
                    stepBeforeWifiRequired = OnboardingStep.valueOf(wifiStepName);
                } catch (Throwable ignored) {
                    stepBeforeWifiRequired = OnboardingStep.SelectPicture;
                }
            }
        }

        // Comprobar estado de Wi‑Fi y escuchar cambios de red
        m_2 monitorLazy = networkMonitor;
        Boolean available = ((NetworkMonitor) monitorLazy.getValue()).isNetworkAvailable();
        networkAvailable.setValue(available);
        NetworkMonitor monitor = (NetworkMonitor) monitorLazy.getValue();
        A.t_2 listener = new A.t_2(13, this);
        if (monitor.callback == null) {
            NetworkChangeCallback networkCallback = monitor.callback = new NetworkChangeCallback(listener, monitor);
            monitor.connectivityManager.registerDefaultNetworkCallback(networkCallback);
            listener.h(monitor.isNetworkAvailable());
        }

        c.l_2.b(this);

        if (Build.VERSION.SDK_INT >= 29) {
            B3.b_2.t(getWindow());
        }
        int transparent = Color.TRANSPARENT;
        getWindow().setStatusBarColor(transparent);
        getWindow().setNavigationBarColor(transparent);

        OnboardingContent content = new OnboardingContent(this, 0);
        d.a_2.a(this, new g0.d_2(content, true, 1009200821));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        e4.k_2.e("outState", outState);
        super.onSaveInstanceState(outState);
        outState.putString("state_step", getStep().name());
        outState.putString("state_selected_image_uri", selectedImageUri.getValue() != null ? selectedImageUri.getValue().toString() : null);
        outState.putString("state_step_before_wifi_required", stepBeforeWifiRequired.name());
    }

    @Override
    public final void onResume() {
        super.onResume();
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
            monitor.connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        monitor.callback = null;
        super.onDestroy();
    }
}
