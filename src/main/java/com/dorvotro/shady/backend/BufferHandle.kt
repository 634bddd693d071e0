/*
 * Carries one buffer's GL identity so that pipelines and bindings can refer to it.
 */
package com.dorvotro.shady.backend

/**
 * id is the GL buffer name and target its GL target; size is the byte size once created.
 */
data class BufferHandle(var address: Long = 0) : ResourceId {
    var id: Int = 0
    var target: Int = 0
    var size: Int = 0
    var instance: Buffer? = null
}
