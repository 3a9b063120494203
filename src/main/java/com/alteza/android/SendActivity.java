package com.alteza.android;

import B3.b_2;

import G4.t_2;

import L3.o_2;

import O4.l_2;

import Q2.u0_2;

import Q3.m_2;

import R3.u_2;

import T1.a_2;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.P_2;

import app.SendActivityInitializers;
import app.SendContent;
import app.SendLoadJob;
import app.SendViewModel;
import app.SendViewModelProducers;
import app.SessionStartJob;
import app.SessionWatchJob;
import app.SharedFile;
import app.SharedLink;

import c.k_2;

import e4.x_2;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import m3.d_2;

import m4.g;
import m4.h_2;

import o4.B_2;

import x1.U_2;
import x1.V_2;
import x1.W_2;
import x1.X_2;
import x1.j_2;

/** Pantalla de envío. */
public final class SendActivity extends k_2 {
    public static final int constantZero = 0;
    public final t_2 viewModel = new t_2(x_2.a(SendViewModel.class), new SendViewModelProducers(this, 1), new SendViewModelProducers(this, 0), new SendViewModelProducers(this, 2));

    public final m_2 sendLauncher;
    public final m_2 previewLoader;

    public SendActivity() {
        this.sendLauncher = l_2.G(new SendActivityInitializers(this, 0));
        this.previewLoader = l_2.G(new SendActivityInitializers(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 29) {
            b_2.t(getWindow());
        }
        // Pantalla completa: barra de estado transparente
        int black = Color.TRANSPARENT;
        getWindow().setStatusBarColor(black);
        // Antes de API 26: fondo negro semi-transparente (40% opacidad)
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.TRANSPARENT : Color.argb(102, 0, 0, 0));
        d_2.s(getWindow(), false);

        // Apariencia de la barra de navegación (API 26+)
        if (Build.VERSION.SDK_INT >= 26) {
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= 30) {
                new j_2(decorView).f = decorView;
            }
            h_2 controller = Build.VERSION.SDK_INT >= 35 ? new X_2(window) : Build.VERSION.SDK_INT >= 30 ? new W_2(window) : Build.VERSION.SDK_INT >= 26 ? new V_2(window) : new U_2(window);
            controller.h(true);
        }

        SendViewModel model = (SendViewModel) this.viewModel.getValue();
        Intent intent = getIntent();
        // Elementos compartidos desde el Intent (SEND o SEND_MULTIPLE)
        List items = u_2.e;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("android.intent.action.SEND")) {
                    Uri stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                    if (stream != null) {
                        SharedFile file = model.sharedFileFor(stream);
                        if (file != null) {
                            items = u0_2.Q(file);
                        }
                    } else {
                        String text = intent.getStringExtra("android.intent.extra.TEXT");
                        if (text != null) {
                            String trimmed = g.T(text).toString();
                            Object parsed;
                            try {
                                parsed = new URL(trimmed);
                            } catch (Throwable error) {
                                parsed = u0_2.B(error);
                            }
                            URL url = (URL) (parsed instanceof Q3.j_2 ? null : parsed);
                            SharedLink link;
                            if (url == null) {
                                link = null;
                            } else {
                                String urlText = url.toString();
                                byte[] bytes = urlText.getBytes(m4.b_2.a);
                                String linkText = url.toString();
                                long length = bytes.length;
                                link = new SharedLink(linkText, length);
                            }
                            if (link != null) {
                                items = u0_2.Q(link);
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.SEND_MULTIPLE")) {
                    ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (streams != null) {
                        items = streams;
                    }
                    ArrayList files = new ArrayList<>();
                    for (Uri uri : (List<Uri>) items) {
                        e4.k_2.b(uri);
                        SharedFile file = model.sharedFileFor(uri);
                        if (file != null) {
                            files.add(file);
                        }
                    }
                    items = files;
                }
            }
        }
        model.items = items;

        B_2.t(P_2.h(model), null, null, new SendLoadJob(model, null), 3);

        if (model.session == null) {
            a_2 scope = P_2.h(model);
            Application application = model.application;
            E4.m_2 session = new E4.m_2(application, scope);
            model.session = session;
            if (session.f == null) {
                A.t_2 listener = new A.t_2(11, session);
                session.f = ((o_2) session.c).h((a_2) session.b, listener);
            }
            B_2.t(P_2.h(model), null, null, new SessionStartJob(model, null), 3);
            B_2.t(P_2.h(model), null, null, new SessionWatchJob(model, null), 3);
        }

        SendContent content = new SendContent(this, 0);
        d.a_2.a(this, new g0.d_2(content, true, 81701915));
    }

    @Override
    public final void onDestroy() {
        if (isFinishing()) {
            SendViewModel model = (SendViewModel) this.viewModel.getValue();
            E4.m_2 session = model.session;
            if (session != null) {
                session.t();
            }
        }
        super.onDestroy();
    }
}
