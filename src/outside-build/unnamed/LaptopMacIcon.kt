/*
 * Each call to invoke starts a fresh c_2.a_2 builder with the name and two pairs of 40 values,
 * feeds fixed coordinates into a single e_2, and hands its b() result to c_2.a_2.b together with
 * the fill and stroke values. It then returns what builder.d() gives.
 */
package unnamed

import r0.j2_2
import r0.m1_2
import r0.s2_2
import r0.t2_2
import r0.u2_2
import v0.c_2
import v0.e_2
import y1.h_2

// Builds the 40x40 "laptop_mac" vector icon
object LaptopMacIcon : () -> c_2 {
    /**
     * Nothing is cached here, so each call reruns the whole construction below.
     */
    override fun invoke(): c_2 {
        return c_2.a_2(
            "laptop_mac",
            h_2.k(40.0f),
            h_2.k(40.0f),
            40.0f,
            40.0f,
        ).let { builder ->
            val fill = s2_2(m1_2.b.a())
            // These three values, along with fill, are read only by the c_2.a_2.b call below.
            val strokeLineCap = t2_2.a.a()
            val strokeLineJoin = u2_2.a.b()
            val pathFillType = j2_2.a.b()
            // All four runs of coordinates go into this one e_2, whose b() result is passed once,
            // so they all share the same fill, fill type and stroke values.
            val pathBuilder = e_2()
            // The first run starts at 2.875, 33.083 and ends at the first a() call. The third run
            // also starts with g, while the second and fourth start with h.
            pathBuilder.g(2.875f, 33.083f)
            pathBuilder.j(-1.042f, 0.0f, -1.813f, -0.771f)
            pathBuilder.j(-0.77f, -0.77f, -0.77f, -1.854f)
            pathBuilder.d(6.0f)
            pathBuilder.j(-1.084f, 0.0f, -1.875f, -0.791f)
            pathBuilder.j(-0.792f, -0.792f, -0.792f, -1.875f)
            pathBuilder.m(7.875f)
            pathBuilder.j(0.0f, -1.042f, 0.792f, -1.833f)
            pathBuilder.j(0.791f, -0.792f, 1.875f, -0.792f)
            pathBuilder.d(27.416f)
            pathBuilder.j(1.084f, 0.0f, 1.875f, 0.792f)
            pathBuilder.j(0.792f, 0.791f, 0.792f, 1.833f)
            pathBuilder.n(19.917f)
            pathBuilder.j(0.0f, 1.083f, -0.792f, 1.875f)
            pathBuilder.j(-0.791f, 0.791f, -1.875f, 0.791f)
            pathBuilder.d(6.0f)
            pathBuilder.j(0.0f, 1.084f, -0.791f, 1.854f)
            pathBuilder.j(-0.792f, 0.771f, -1.875f, 0.771f)
            pathBuilder.a()
            pathBuilder.h(30.833f, -5.291f)
            pathBuilder.m(7.875f)
            pathBuilder.c(6.292f)
            pathBuilder.n(19.917f)
            pathBuilder.a()
            pathBuilder.g(20.0f, 32.042f)
            pathBuilder.j(0.625f, 0.0f, 1.042f, -0.417f)
            pathBuilder.j(0.416f, -0.417f, 0.416f, -1.042f)
            pathBuilder.l(-0.416f, -1.041f)
            pathBuilder.j(-0.417f, -0.417f, -1.042f, -0.417f)
            pathBuilder.l(-1.042f, 0.417f)
            pathBuilder.j(-0.416f, 0.416f, -0.416f, 1.041f)
            pathBuilder.l(0.416f, 1.042f)
            pathBuilder.j(0.417f, 0.417f, 1.042f, 0.417f)
            pathBuilder.a()
            pathBuilder.h(-13.708f, -4.25f)
            pathBuilder.m(7.875f)
            pathBuilder.n(19.917f)
            pathBuilder.a()
            c_2.a_2.b(
                builder,
                pathBuilder.b(),
                pathFillType,
                "",
                fill,
                1.0f,
                null,
                1.0f,
                1.0f,
                strokeLineCap,
                strokeLineJoin,
                1.0f,
                0.0f,
                0.0f,
                0.0f,
                14336,
                null,
            )
            // This must stay the last expression in the let block, because its result is what
            // invoke returns.
            builder.d()
        }
    }
}
