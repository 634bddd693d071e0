/*
 * Sampler handle that adds an address field to the inherited GL id.
 */
package com.dorvotro.shady.backend

/**
 * Data-class equality and hashCode cover only address, not the inherited id.
 */
data class SamplerHandle(
    var address: Long = 0L
) : SamplerId()
