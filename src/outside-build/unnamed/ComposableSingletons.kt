/*
 * Holds four prebuilt lambdas as fields of a singleton object, each created once through c_2.c
 * with its own integer key and a false flag. Three of them pass a fixed label to styledText along
 * with the m and changed values they receive. The fourth passes a fixed address and lambda-3 to
 * link.
 */
package unnamed

import g0.c_2

import j.d_2

import y.m_2
import y.p_2

internal object `ComposableSingletons$AppKt` {
    /**
     * The body is bracketed by p_2.I() checks. p_2.U receives the same key that was given to
     * c_2.c, plus changed and a string naming this lambda, and p_2.T is called afterwards under
     * the same check.
     */
    val `lambda-1`: (d_2, m_2, Int) -> Unit = c_2.c(1432337027, false, { _: d_2, m: m_2, changed: Int ->
        if (p_2.I()) p_2.U(
            1432337027,
            changed,
            -1,
            "ComposableSingletons\$AppKt.lambda-1.<anonymous> (App.kt:357)"
        )
        styledText(
            "Looking for nearby devices",
            null,
            null,
            0,
            0,
            0,
            m,
            6,
            62
        )
        if (p_2.I()) {
            p_2.T()
        }
    })
    val `lambda-2`: (m_2, Int) -> Unit = c_2.c(-1101170139, false, { m: m_2, changed: Int ->
        if (changed and 0b1011 != 0b0010 || !m.t()) {
            if (p_2.I()) p_2.U(
                -1101170139,
                changed,
                -1,
                "ComposableSingletons\$AppKt.lambda-2.<anonymous> (App.kt:419)"
            )
            styledText(
                "I understand",
                null,
                null,
                0,
                0,
                0,
                m,
                6,
                62
            )
            if (p_2.I()) {
                p_2.T()
            }
        } else {
            m.y()
        }
    })
    val `lambda-3`: (m_2, Int) -> Unit = c_2.c(-83147548, false, { m: m_2, changed: Int ->
        if (changed and 0b1011 != 0b0010 || !m.t()) {
            if (p_2.I()) p_2.U(
                -83147548,
                changed,
                -1,
                "ComposableSingletons\$AppKt.lambda-3.<anonymous> (App.kt:606)"
            )
            // Unlike the other labels, this one passes a padding modifier and a style built from
            // theme.b() and theme.g(), and it ends with 56 instead of 62.
            styledText(
                "Trouble finding nearby devices?",
                withSectionPadding(k0.g_2.a_5),
                m1.e0_2.c(
                    theme.b(), theme.g(), 0L, null, null, null, null, null, 0L, null, null, null, 0L,
                    null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777214, null
                ),
                0,
                0,
                0,
                m,
                6,
                56
            )
            if (p_2.I()) {
                p_2.T()
            }
        } else {
            m.y()
        }
    })
    val `lambda-4`: (d_2, m_2, Int) -> Unit = c_2.c(203763868, false, { _: d_2, m: m_2, changed: Int ->
        if (p_2.I()) p_2.U(
            203763868,
            changed,
            -1,
            "ComposableSingletons\$AppKt.lambda-4.<anonymous> (App.kt:605)"
        )
        // lambda-3 is passed as an argument here, so this field relies on lambda-3 being declared,
        // and therefore assigned, earlier in the object.
        link("https://exampleapp.example/how-to-use-exampleapp-on-android", `lambda-3`, m, 54)
        if (p_2.I()) {
            p_2.T()
        }
    })
}
