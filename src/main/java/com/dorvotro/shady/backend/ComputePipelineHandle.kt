/*
 * Adds a raw address to the program id; equality compares only the address.
 */
package com.dorvotro.shady.backend

data class ComputePipelineHandle(var address: Long = 0) : ComputePipelineId()
