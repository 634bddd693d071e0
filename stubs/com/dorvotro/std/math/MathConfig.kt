// Stand-in for the maker's com.dorvotro.std.math library, which is not served: only the members
// that Shady calls.
package com.dorvotro.std.math

enum class CoordinateSystem { RIGHT_HANDED }

enum class ClipSpace { MINUS_ONE_TO_ONE }

/** Process-wide conventions for the math types, set once at start. */
object MathConfig {
    var coordinateSystem = CoordinateSystem.RIGHT_HANDED
        private set
    var clipSpace = ClipSpace.MINUS_ONE_TO_ONE
        private set

    fun init(coordinateSystem: CoordinateSystem, clipSpace: ClipSpace) {
        this.coordinateSystem = coordinateSystem
        this.clipSpace = clipSpace
    }
}
