package com.alteza.android;

import B3.b_2;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import app.AboutContent;

import c.k_2;
import c.l_2;

import g0.d_2;

public final class AboutActivity extends k_2 {
    public static final int constantZero = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        l_2.b(this);
        if (Build.VERSION.SDK_INT >= 29) {
            b_2.t(getWindow());
        }
        int transparent = Color.TRANSPARENT;
        getWindow().setStatusBarColor(transparent);
        getWindow().setNavigationBarColor(transparent);
        AboutContent content = new AboutContent(this, 0);
        d.a_2.a(this, new d_2(content, true, -1014462261));
    }
}
