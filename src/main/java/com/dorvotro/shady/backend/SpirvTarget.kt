/*
 * Lists the two targets a SpirvTarget value can select, OpenGL and Vulkan.
 */
package com.dorvotro.shady.backend

enum class SpirvTarget {
    OPENGL,
    VULKAN
}
