/*
 * Adds a raw address, defaulting to 0, to a command buffer id; data class equality compares only
 * the address.
 */
package com.dorvotro.shady.backend

data class CommandBufferHandle(var address: Long = 0) : CommandBufferId()
