package app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * A composable lambda in the form the Compose compiler gives it, (Composer, changed) -> Unit: the
 * body a Java screen hands to ComposableLambdaKt.composableLambdaInstance.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
internal fun composableBody(content: @Composable () -> Unit) = content as (Composer, Int) -> Unit
