package graphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Compose's Color.toArgb, in the call form that AltezaService uses. */
fun toArgb(color: Color): Int = color.toArgb()
