package app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * A Java screen's body as ComposableLambdaKt.composableLambdaInstance takes it, (Composer, changed)
 * -> Unit: the form the Compose compiler gives a composable lambda.
 */
open class ScreenContent(content: @Composable () -> Unit) : (Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private val body = content as (Composer, Int) -> Unit

    override fun invoke(composer: Composer, changed: Int) = body(composer, changed)
}
