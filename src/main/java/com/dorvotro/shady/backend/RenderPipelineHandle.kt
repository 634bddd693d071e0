/*
 * Adds a mutable Long address, starting at zero, to the inherited program and vao fields.
 */
package com.dorvotro.shady.backend

/**
 * Generated equals, hashCode, toString and copy use only address, so program and vao are ignored.
 */
data class RenderPipelineHandle(
    var address: Long = 0,
) : RenderPipelineId()
