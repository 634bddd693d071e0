/*
 * Holds a render context address as a RenderContextId, defaulting to 0L.
 */
package com.dorvotro.shady.backend

data class RenderContextHandle(var address: Long = 0L) : RenderContextId()
