/*
 * Base type holding the mutable integer GL name that Sampler reads and writes.
 */
package com.dorvotro.shady.backend

open class SamplerId : ResourceId {
    /**
     * Sampler treats 0 as meaning that no GL object exists.
     */
    var id: Int = 0
}
