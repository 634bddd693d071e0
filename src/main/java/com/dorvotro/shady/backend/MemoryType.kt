package com.dorvotro.shady.backend

// Memory types
enum class MemoryType(val rawValue: Int) {
    /**
     * IndirectBuffer always allocates from HOST.
     */
    HOST(0),            // CPU/GPU-shared memory
    DEVICE_LOCAL(1)    // GPU local memory
}
