/*
 * Lists vertex attribute kinds; the only one is a three-float vector.
 */
package com.dorvotro.shady.backend

/**
 * rawValue is the number of float components of the attribute.
 */
enum class AttributeType(val rawValue: Int) {
    ATTRIBUTE_TYPE_VEC3(3)
}
