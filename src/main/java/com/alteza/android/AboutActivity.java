/*
 * Shows the about screen as Compose content drawn edge to edge, with transparent status and
 * navigation bars. onCreate only sets up the window, then hands the UI to AboutContent, which
 * receives this activity.
 */
package com.alteza.android;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.AboutContent;

import kotlin.jvm.functions.Function2;

public final class AboutActivity extends ComponentActivity {
    public static final int constantZero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // From API 29 the system may add a contrast scrim behind the navigation bar. Turning it
        // off keeps the transparent color set below visible.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        int transparent = Color.TRANSPARENT;
        getWindow().setStatusBarColor(transparent);
        getWindow().setNavigationBarColor(transparent);
        AboutContent content = new AboutContent(this, 0);
        // A ComposableLambda is a Function2<Composer, Integer, Object>: the raw cast gives it the
        // Unit-returning form setContent declares, as compiled Kotlin passes it.
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(-1014462261, true, content));
    }
}
