package unnamed

import r0.m1_2
import r0.o1_2
import r0.r2_2

/**
 * Defaults may only use earlier parameters, so order matters. Overriding fontFamily reaches every
 * text style through commonStyles unless a style is passed explicitly. PrimaryColor follows
 * BrandPurple the same way.
 */
data class Theme(
    val ErrorColor: m1_2 = o1_2.c(0xFFB00020),
    val ColorSurface: m1_2 = m1_2.b.f(),
    val fontFamily: r1.h_2 = r1.h_2.b.a(),

    //region Text styles

    val commonStyles: m1.e0_2 = m1.e0_2.d.a().copy(
        fontFamily = fontFamily,
    ),
    val Title: m1.e0_2 = commonStyles.copy(
        fontSize = y1.u_2.c(20),
    ),
    val Header: m1.e0_2 = commonStyles.copy(
        fontSize = y1.u_2.c(24),
    ),
    val Body: m1.e0_2 = commonStyles.copy(
        fontSize = y1.u_2.c(14),
    ),

    //endregion

    //region Colors & shapes

    val OnBackground: m1_2 = o1_2.c(0xFF212121),
    val BrandPurple: m1_2 = o1_2.c(0xFF645CAA),
    val BackgroundLight: m1_2 = o1_2.c(0xFFFFFFFF),
    val PrimaryColor: m1_2 = BrandPurple,
    val OnPrimary: m1_2 = m1_2.b.f(),
    val BackgroundColor: m1_2 = BackgroundLight,
    var ShapeSmall: r2_2 = s.g_2.c(y1.h_2.k(4)),
    var ShapeMid: r2_2 = s.g_2.c(y1.h_2.k(8)),
    var ShapeLarge: r2_2 = s.g_2.c(y1.h_2.k(12)),

    //endregion
)
