package com.dorvotro.shady.backend

// rawValue is the GL stencil operation enum
enum class StencilOp(val rawValue: Int) {
    /**
     * KEEP is the default for all three StencilState operations.
     */
    KEEP(7680),
    ZERO(0),
    REPLACE(7681),
    INCREMENT_AND_CLAMP(7682),
    DECREMENT_AND_CLAMP(7683),
    INVERT(5386),
    INCREMENT_AND_WRAP(34055),
    DECREMENT_AND_WRAP(34056)
}
