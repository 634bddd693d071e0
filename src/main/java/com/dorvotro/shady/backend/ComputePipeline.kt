/*
 * Pairs compute pipeline info with a new handle as a Resource; create and destroy do nothing, and
 * reload only calls the inherited version.
 */
package com.dorvotro.shady.backend

class ComputePipeline(context: RenderContext, val info: ComputePipelineInfo) : Resource {

    companion object { private const val TAG = "GLComputePipeline" }

    /**
     * Starts with address 0 and program 0 until something assigns them.
     */
    val handle = ComputePipelineHandle()

    override suspend fun create() {
    }

    override suspend fun reload() {
        super.reload()
    }

    override suspend fun destroy() {
    }

    fun flushInfo() {}
}
