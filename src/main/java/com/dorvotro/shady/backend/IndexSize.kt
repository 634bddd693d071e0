package com.dorvotro.shady.backend

/**
 * rawValue is the byte width of one index: 2 or 4.
 */
enum class IndexSize(val rawValue: Int) {
    /**
     * Each index must be in the range [0, 2^16-1].
     */
    UNSIGNED_16(2),

    /**
     * Each index must be in the range [0, 2^32-1].
     */
    UNSIGNED_32(4);
}
