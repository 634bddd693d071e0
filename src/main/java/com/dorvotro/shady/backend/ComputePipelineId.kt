/*
 * Holds a compute pipeline's program number, which stays 0 until assigned.
 */
package com.dorvotro.shady.backend

open class ComputePipelineId {
    var program = 0
}
