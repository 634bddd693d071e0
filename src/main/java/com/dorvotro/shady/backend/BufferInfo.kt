package com.dorvotro.shady.backend

/**
 * usages is a bitmask of BufferUsage values; size is in bytes.
 */
data class BufferInfo(
    val name: String = "",
    val slot: Int = 0,
    val memoryType: MemoryType = MemoryType.HOST,
    val usages: Int = 0,
    val size: Int = 0,
    val shouldMapHostMemory: Boolean = true,
    val isExternalWithoutOwnership: Boolean = false
)
