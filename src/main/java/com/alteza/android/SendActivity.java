/*
 * Collects the files or link shared into the app and hands them to SendViewModel, then starts
 * discovery for the send. onCreate turns a SEND or SEND_MULTIPLE intent into a list of SharedFile
 * or SharedLink items, stores it on the model and launches the load job. It then creates a
 * DiscoverySession once per model, with its multicast listener, start job and watch job. The
 * session lives on the retained view model, so it survives recreation and is ended only when the
 * activity finishes.
 */
package com.alteza.android;

import app.DiscoverySession;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelLazy;

import app.SendActivityInitializers;
import app.SendContent;
import app.SendLoadJob;
import app.SendViewModel;
import app.SendViewModelProducers;
import app.SessionStartJob;
import app.SessionWatchJob;
import app.SharedFile;
import app.SharedLink;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import unnamed.MulticastListener;

/** Pantalla de envío. */
public final class SendActivity extends ComponentActivity {
    public static final int constantZero = 0;
    /**
     * The view model outlives configuration changes, which lets the session check in onCreate skip
     * recreating discovery.
     */
    public final ViewModelLazy<SendViewModel> viewModel = new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(SendViewModel.class), new SendViewModelProducers(this, 1), new SendViewModelProducers(this, 0), new SendViewModelProducers(this, 2));

    public final Lazy sendLauncher;
    public final Lazy previewLoader;

    public SendActivity() {
        // Both values are lazy, so what SendActivityInitializers builds is created on first use
        // rather than at construction.
        this.sendLauncher = LazyKt.lazy(new SendActivityInitializers(this, 0));
        this.previewLoader = LazyKt.lazy(new SendActivityInitializers(this, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Pantalla completa: barra de estado transparente
        int black = Color.TRANSPARENT;
        getWindow().setStatusBarColor(black);
        // Antes de API 26: fondo negro semi-transparente (40% opacidad)
        getWindow().setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.TRANSPARENT : Color.argb(102, 0, 0, 0));
        // Lets the layout draw under the status and navigation bars, matching the transparent
        // colors set above.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apariencia de la barra de navegación (API 26+)
        if (Build.VERSION.SDK_INT >= 26) {
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
            controller.setAppearanceLightNavigationBars(true);
        }

        SendViewModel model = (SendViewModel) this.viewModel.getValue();
        Intent intent = getIntent();
        // Elementos compartidos desde el Intent (SEND o SEND_MULTIPLE)
        List items = CollectionsKt.emptyList();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("android.intent.action.SEND")) {
                    Uri stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                    if (stream != null) {
                        SharedFile file = model.sharedFileFor(stream);
                        if (file != null) {
                            items = CollectionsKt.listOf(file);
                        }
                    } else {
                        String text = intent.getStringExtra("android.intent.extra.TEXT");
                        if (text != null) {
                            String trimmed = StringsKt.trim((CharSequence) text).toString();
                            Object parsed;
                            try {
                                // Text that is not a well-formed absolute URL, such as a plain
                                // sentence, fails here and leaves the list empty.
                                parsed = new URL(trimmed);
                            } catch (Throwable error) {
                                parsed = ResultKt.createFailure(error);
                            }
                            URL url = (URL) (parsed instanceof Result.Failure ? null : parsed);
                            SharedLink link;
                            if (url == null) {
                                link = null;
                            } else {
                                String urlText = url.toString();
                                byte[] bytes = urlText.getBytes(Charsets.UTF_8);
                                String linkText = url.toString();
                                // The link's size is its UTF-8 byte count: 20 ASCII characters
                                // give 20, while each non-ASCII character adds two to four bytes.
                                long length = bytes.length;
                                link = new SharedLink(linkText, length);
                            }
                            if (link != null) {
                                items = CollectionsKt.listOf(link);
                            }
                        }
                    }
                } else if (action.equals("android.intent.action.SEND_MULTIPLE")) {
                    ArrayList streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (streams != null) {
                        // The raw URI list first replaces items, then is mapped to SharedFile
                        // entries. For example, three URIs with one that cannot be resolved give
                        // two files, and a missing extra maps the empty list to an empty list.
                        items = streams;
                    }
                    ArrayList files = new ArrayList<>();
                    for (Uri uri : (List<Uri>) items) {
                        // A null element in the shared list throws here.
                        Intrinsics.checkNotNull(uri);
                        SharedFile file = model.sharedFileFor(uri);
                        if (file != null) {
                            files.add(file);
                        }
                    }
                    items = files;
                }
            }
        }
        // Storing the items first means they are already on the model when the load job is
        // launched.
        model.items = items;

        BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SendLoadJob(model, null));

        // A retained model that already holds a session, as after rotation, keeps it; only a new
        // model builds discovery.
        if (model.session == null) {
            CoroutineScope scope = ViewModelKt.getViewModelScope(model);
            Application application = model.application;
            DiscoverySession session = new DiscoverySession(application, scope);
            model.session = session;
            // The listener is registered once and the registration is kept, so a non-null
            // registration is never replaced.
            if (session.registration == null) {
                MulticastListener listener = session::onMessage;
                session.registration = session.registrar.register(session.scope, listener);
            }
            // Both jobs run on the view model scope, which ends when the model is cleared rather
            // than with this activity.
            BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SessionStartJob(model, null));
            BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SessionWatchJob(model, null));
        }

        SendContent content = new SendContent(this, 0);
        ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(81701915, true, content));
    }

    @Override
    public final void onDestroy() {
        // A destroy caused by a configuration change keeps the session for the recreated activity;
        // only a real finish ends it.
        if (isFinishing()) {
            SendViewModel model = (SendViewModel) this.viewModel.getValue();
            DiscoverySession session = model.session;
            if (session != null) {
                session.endSession();
            }
        }
        super.onDestroy();
    }
}
