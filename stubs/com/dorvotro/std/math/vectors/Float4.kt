// Stand-in for the maker's com.dorvotro.std.math library, which is not served: only the members
// that Shady calls.
package com.dorvotro.std.math.vectors

/** Four floats; r, g, b and a name the same components as x, y, z and w. */
data class Float4(val x: Float, val y: Float, val z: Float, val w: Float) {
    val r: Float get() = x
    val g: Float get() = y
    val b: Float get() = z
    val a: Float get() = w
}
