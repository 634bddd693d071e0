/*
 * Holds two mutable Int fields, program and vao, both zero until set; the class is open for
 * subclassing.
 */
package com.dorvotro.shady.backend

open class RenderPipelineId {
    var program = 0
    var vao = 0
}
