package com.dorvotro.shady.backend

/**
 * rawValue holds the matching GL3 comparison constant, so no separate lookup table is needed.
 */
enum class CompareOp(val rawValue: Int) {
    ALWAYS(GL3.GL_ALWAYS),
    NEVER(GL3.GL_NEVER),
    LESS(GL3.GL_LESS),
    LESS_EQUAL(GL3.GL_LEQUAL),
    GREATER(GL3.GL_GREATER),
    GREATER_EQUAL(GL3.GL_GEQUAL),
    EQUAL(GL3.GL_EQUAL),
    NOT_EQUAL(GL3.GL_NOTEQUAL)
}
