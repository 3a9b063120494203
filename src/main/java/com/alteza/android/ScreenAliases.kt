package com.alteza.android

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import unnamed.MobileApp

// The app's screens and wrappers, under the names that MainActivity and DeepLinkActivity use.

@Composable
internal fun ConfigureActivity(activity: ComponentActivity) = activity.TransparentBars()

@Composable
internal fun AppContainer(content: @Composable () -> Unit) = PermissionsGuard(content)

@Composable
internal fun OnLifecycleEvent(eventHandler: (event: Lifecycle.Event) -> Unit) = LifecycleEvents(eventHandler)

@Composable
internal fun HomeScreen() = MobileApp()
