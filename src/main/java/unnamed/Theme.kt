package unnamed

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Defaults may only use earlier parameters, so order matters. Overriding fontFamily reaches every
 * text style through commonStyles unless a style is passed explicitly. accentColor follows
 * BrandPurple the same way.
 */
data class Theme(
    val errorColor: Color = Color(0xFFB00020),
    val ColorSurface: Color = Color.White,
    val fontFamily: FontFamily = FontFamily.Default,

    //region Text styles

    val commonStyles: TextStyle = TextStyle.Default.copy(
        fontFamily = fontFamily,
    ),
    val titleStyle: TextStyle = commonStyles.copy(
        fontSize = 20.sp,
    ),
    val headingStyle: TextStyle = commonStyles.copy(
        fontSize = 24.sp,
    ),
    val bodyStyle: TextStyle = commonStyles.copy(
        fontSize = 14.sp,
    ),

    //endregion

    //region Colors & shapes

    val secondaryColor: Color = Color(0xFF212121),
    val BrandPurple: Color = Color(0xFF645CAA),
    val BackgroundLight: Color = Color(0xFFFFFFFF),
    val accentColor: Color = BrandPurple,
    val iconTint: Color = Color.White,
    val backgroundColor: Color = BackgroundLight,
    var clickShape: Shape = RoundedCornerShape(4.dp),
    var buttonShape: Shape = RoundedCornerShape(8.dp),
    var ShapeLarge: Shape = RoundedCornerShape(12.dp),

    //endregion
) {
    /** The brand colour under the name the notifications use. */
    val primaryColor get() = accentColor
}
