/*
 * Holds mutable stencil test settings; the defaults pass every fragment and leave the stencil
 * buffer unchanged.
 */
package com.dorvotro.shady.backend

data class StencilState(
    var enabled: Boolean = false,
    var compareOp: CompareOp = CompareOp.ALWAYS,
    var reference: Int = 0,
    var compareMask: Int = 0xFF,
    var writeMask: Int = 0xFF,
    var stencilFailOp: StencilOp = StencilOp.KEEP,
    var depthFailOp: StencilOp = StencilOp.KEEP,
    var passOp: StencilOp = StencilOp.KEEP
) {
    var readOnly: Boolean = false
        set(value) {
            field = value
            // Setting readOnly overwrites writeMask, so a custom mask set earlier is lost; setting
            // it back to false gives 0xFF.
            writeMask = if (value) 0x00 else 0xFF
        }
}
