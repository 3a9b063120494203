package com.alteza.android;

import O4.d_2;
import O4.l_2;

import Q3.m_2;

import Y.b_2;
import Y.h0_2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.p_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.x_2;

import app.IncomingTransfer;
import app.IncomingTransferContent;
import app.IncomingTransferIntents;
import app.IncomingTransferWatcher;
import app.ReceiveFeedback;
import app.ReceiveFeedbackInitializer;
import app.TransferOutcome;
import app.TransferSucceeded;

import c.k_2;
import c.z_2;

import d.a_2;

import java.util.concurrent.atomic.AtomicReference;

import m4.h_2;

import o4.B_2;
import o4.L_2;
import o4.u0_2;

import t4.n_2;

import v4.e_2;

import x1.U_2;
import x1.V_2;
import x1.W_2;
import x1.X_2;
import x1.j_2;

public final class IncomingTransferActivity extends k_2 {
    public static final int constantZero = 0;
    public final h0_2 transferState = b_2.p(null);
    public final m_2 viewModel = l_2.G(new ReceiveFeedbackInitializer(this, 0));

    public final IncomingTransfer getTransfer() {
        return (IncomingTransfer) this.transferState.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 29) {
            B3.b_2.t(getWindow());
        }
        z_2 modeTransparent = z_2.i;
        c.l_2.a(this, new c.A_2(0, 0, 1, modeTransparent), new c.A_2(0, 0, 1, modeTransparent));
        Window window = getWindow();
        View view = getWindow().getDecorView();
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 30) {
            new j_2(view).f = view;
        }
        int sdkInt2 = Build.VERSION.SDK_INT;
        h_2 controller = sdkInt2 >= 35 ? new X_2(window) : sdkInt2 >= 30 ? new W_2(window) : sdkInt2 >= 26 ? new V_2(window) : new U_2(window);
        controller.i(true);
        if (sdkInt >= 26) {
            controller.h(true);
        }
        IncomingTransfer transfer = IncomingTransferIntents.parse(getIntent());
        this.transferState.setValue(transfer);
        IncomingTransfer current = (IncomingTransfer) this.transferState.getValue();
        if (current != null) {
            TransferOutcome outcome = current.outcome;
            ReceiveFeedback model = (ReceiveFeedback) this.viewModel.getValue();
            if ((outcome instanceof TransferSucceeded) && !model.reported) {
                model.reported = true;
                model.events.log("receive_success");
                model.successTrigger.trigger();
            }
        }
        if (((IncomingTransfer) this.transferState.getValue()) == null) {
            finish();
            return;
        }
        // Obtener o crear el scope de corrutinas ligado al ciclo de vida
        x_2 lifecycle = e;
        e4.k_2.e("<this>", lifecycle);
        q_2 scope;
        outer:
        while (true) {
            O1.h_2 holder = lifecycle.a;
            scope = (q_2) ((AtomicReference) holder.f).get();
            if (scope != null) {
                break;
            }
            u0_2 job = B_2.b();
            e_2 dispatcher = L_2.a;
            U3.h_2 coroutineContext = d_2.K(job, n_2.a.j);
            scope = new q_2(lifecycle, coroutineContext);
            AtomicReference reference = (AtomicReference) holder.f;
            do {
                if (reference.compareAndSet(null, scope)) {
                    e_2 launchDispatcher = L_2.a;
                    B_2.t(scope, n_2.a.j, null, new p_2(scope, null), 2);
                    break outer;
                }
            } while (reference.get() == null);
        }
        B_2.t(scope, null, null, new IncomingTransferWatcher(this, null), 3);
        a_2.a(this, new g0.d_2(new IncomingTransferContent(this, 0), true, -741762231));
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        e4.k_2.e("intent", intent);
        super.onNewIntent(intent);
        setIntent(intent);
        IncomingTransfer transfer = IncomingTransferIntents.parse(intent);
        this.transferState.setValue(transfer);
        IncomingTransfer current = (IncomingTransfer) this.transferState.getValue();
        if (current != null) {
            TransferOutcome outcome = current.outcome;
            ReceiveFeedback model = (ReceiveFeedback) this.viewModel.getValue();
            if ((outcome instanceof TransferSucceeded) && !model.reported) {
                model.reported = true;
                model.events.log("receive_success");
                model.successTrigger.trigger();
            }
        }
        if (((IncomingTransfer) this.transferState.getValue()) == null) {
            finish();
        }
    }
}
