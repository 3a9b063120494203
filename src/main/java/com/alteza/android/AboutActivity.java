package com.alteza.android;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.AboutContent;

public final class AboutActivity extends ComponentActivity {
    public static final int constantZero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        int transparent = Color.TRANSPARENT;
        getWindow().setStatusBarColor(transparent);
        getWindow().setNavigationBarColor(transparent);
        AboutContent content = new AboutContent(this, 0);
        ComponentActivityKt.setContent(this, null, ComposableLambdaKt.composableLambdaInstance(-1014462261, true, content));
    }
}
