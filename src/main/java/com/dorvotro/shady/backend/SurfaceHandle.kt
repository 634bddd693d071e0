/*
 * Wraps a surface address as a SurfaceId, with zero as the default.
 */
package com.dorvotro.shady.backend

data class SurfaceHandle(var address: Long = 0) : SurfaceId()
