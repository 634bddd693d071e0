/*
 * Describes one vertex attribute; defaults are location 0 holding a float vec3.
 */
package com.dorvotro.shady.backend

data class Attribute(
    val location: Int = 0,
    val type: AttributeType = AttributeType.ATTRIBUTE_TYPE_VEC3,
    val format: AttributeFormat = AttributeFormat.FLOAT,
)
