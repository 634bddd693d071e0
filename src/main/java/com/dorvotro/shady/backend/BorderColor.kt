/*
 * Lists the border colours a sampler can use, in float and integer forms.
 */
package com.dorvotro.shady.backend

/**
 * The color a sampler returns outside the texture with CLAMP_TO_BORDER.
 */
enum class BorderColor {
    FLOAT_TRANSPARENT_BLACK,
    FLOAT_OPAQUE_BLACK,
    FLOAT_OPAQUE_WHITE,
    INT_TRANSPARENT_BLACK,
    INT_OPAQUE_BLACK,
    INT_OPAQUE_WHITE
}
