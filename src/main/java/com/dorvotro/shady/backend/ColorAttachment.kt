package com.dorvotro.shady.backend

import com.dorvotro.std.math.vectors.Float4

/** Represents a color attachment for a render pass.
 *
 * @property texture The texture to render to, or null
 * @property clearColor The color to clear the attachment to before rendering
 * @property blendState The blending state for the attachment
 *
 */
data class ColorAttachment(
    val texture: TextureHandle? = null,
    val clearColor: Float4 = DEFAULT_CLEAR_COLOR,
    val blendState: BlendState = BlendState()
)
