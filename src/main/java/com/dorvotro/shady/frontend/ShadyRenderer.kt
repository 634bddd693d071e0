/*
 * Declares the lifecycle that a drawing component implements. render is handed the command buffer
 * to record into, the frame index and the time step dt.
 */
package com.dorvotro.shady.frontend

import com.dorvotro.shady.backend.CommandBuffer

/**
 * Draws part of a frame. [ShadyContext] creates its renderers with the context, calls render for
 * each frame, resize when the surface changes size, and destroy before the context goes.
 */
interface ShadyRenderer {
    suspend fun create(context: ShadyContext)

    suspend fun destroy(context: ShadyContext)

    suspend fun render(context: ShadyContext, cmd: CommandBuffer, frame: Int, dt: Double)

    /**
     * Gives the new origin as well as the size, so a renderer can place its viewport at an offset.
     */
    suspend fun resize(x: Int, y: Int, width: Int, height: Int)
}
