/*
 * Shows the result of an incoming transfer described by the launching intent, and reports a
 * successful receive once. Both onCreate and onNewIntent parse the intent into transferState,
 * which the Compose content and the watcher coroutine read from this activity. Both then run the
 * same success-reporting step, and both finish when parsing gives null. The ReceiveFeedback model
 * guards the report with its reported flag.
 */
package com.alteza.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;

import app.IncomingTransfer;
import app.IncomingTransferContent;
import app.IncomingTransferIntents;
import app.IncomingTransferWatcher;
import app.ReceiveFeedback;
import app.ReceiveFeedbackInitializer;
import app.TransferOutcome;
import app.TransferSucceeded;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class IncomingTransferActivity extends ComponentActivity {
    public static final int constantZero = 0;
    /**
     * Snapshot state, so Compose recomposes when a new intent replaces the transfer. Null means
     * there is nothing to show.
     */
    public final MutableState<IncomingTransfer> transferState = SnapshotStateKt.mutableStateOf(null, SnapshotStateKt.structuralEqualityPolicy());
    public final Lazy<ReceiveFeedback> viewModel = LazyKt.lazy(new ReceiveFeedbackInitializer(this, 0));

    public final IncomingTransfer getTransfer() {
        return (IncomingTransfer) this.transferState.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Light style with transparent colors for both bars, so content draws behind them.
        SystemBarStyle modeTransparent = SystemBarStyle.Companion.light(Color.TRANSPARENT, Color.TRANSPARENT);
        EdgeToEdge.enable(this, modeTransparent, modeTransparent);
        Window window = getWindow();
        View view = getWindow().getDecorView();
        int sdkInt = Build.VERSION.SDK_INT;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, view);
        controller.setAppearanceLightStatusBars(true);
        // The light navigation bar appearance is applied only from API 26, while the status bars
        // get it unconditionally above.
        if (sdkInt >= 26) {
            controller.setAppearanceLightNavigationBars(true);
        }
        IncomingTransfer transfer = IncomingTransferIntents.parse(getIntent());
        this.transferState.setValue(transfer);
        // The value is read back from state, so the check below sees exactly what the UI will
        // render.
        IncomingTransfer current = (IncomingTransfer) this.transferState.getValue();
        if (current != null) {
            TransferOutcome outcome = current.outcome;
            ReceiveFeedback model = (ReceiveFeedback) this.viewModel.getValue();
            // The reported flag stops a second success, from a redelivered or new intent, from
            // logging and triggering again on the same model.
            if ((outcome instanceof TransferSucceeded) && !model.reported) {
                model.reported = true;
                model.events.log("receive_success");
                model.successTrigger.trigger();
            }
        }
        // An intent that parses to null closes the screen before the watcher or the content is
        // created.
        if (((IncomingTransfer) this.transferState.getValue()) == null) {
            finish();
            return;
        }
        // Obtener o crear el scope de corrutinas ligado al ciclo de vida
        LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(this);
        // The watcher runs on the lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new IncomingTransferWatcher(this, null));
        ComponentActivityKt.setContent(this, null, (kotlin.jvm.functions.Function2) ComposableLambdaKt.composableLambdaInstance(-741762231, true, new IncomingTransferContent(this, 0)));
    }

    @Override // android.app.Activity
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent.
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
        // No return is needed here: nothing follows, and a parsed transfer keeps the activity
        // showing it.
        if (((IncomingTransfer) this.transferState.getValue()) == null) {
            finish();
        }
    }
}
