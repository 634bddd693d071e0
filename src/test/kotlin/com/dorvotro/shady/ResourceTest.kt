/*
 * Exercises GL buffers and textures on a real context: writing, mapping, reading back and copying
 * between buffers and images. It also covers cube faces, BGRA and array textures, resizing, and
 * which GL binding target each set of usages yields. Buffer bytes are checked through mappedBytes,
 * which maps, copies out the whole size and unmaps. Texture state is queried straight through
 * LWJGL after binding.
 */
package com.dorvotro.shady

import com.dorvotro.shady.backend.Attribute
import com.dorvotro.shady.backend.BufferInfo
import com.dorvotro.shady.backend.BufferUsage.COPY_DST
import com.dorvotro.shady.backend.BufferUsage.COPY_SRC
import com.dorvotro.shady.backend.BufferUsage.INDEX_BUFFER
import com.dorvotro.shady.backend.BufferUsage.MAP_READ
import com.dorvotro.shady.backend.BufferUsage.MAP_WRITE
import com.dorvotro.shady.backend.BufferUsage.VERTEX_BUFFER
import com.dorvotro.shady.backend.IndexBufferInfo
import com.dorvotro.shady.backend.IndirectBuffer
import com.dorvotro.shady.backend.TextureFormat
import com.dorvotro.shady.backend.TextureInfo
import com.dorvotro.shady.backend.TextureType
import com.dorvotro.shady.backend.VertexBufferInfo
import com.dorvotro.shady.backend.map
import com.dorvotro.shady.backend.readMapped
import com.dorvotro.shady.backend.resize
import com.dorvotro.shady.backend.writeMapped
import com.dorvotro.std.memory.MemoryLayout
import com.dorvotro.std.memory.NativeBuffer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.opengl.GL40.*

class ResourceTest : GlTest() {
    // The values 1 to 16 are distinct, so a copied range shows where it came from: offset 4 holds
    // 5.
    private val bytes = IntArray(16) { it + 1 }
    private val all = MAP_READ.rawValue or MAP_WRITE.rawValue or COPY_SRC.rawValue or COPY_DST.rawValue

    // Each byte becomes a signed Int, which is exact here because every value stays below 128.
    private fun NativeBuffer.bytes() = (0 until limit).map { buffer!!.get(it).toInt() }

    // map must come before readMapped and unmap after it; out is sized from info.size, so the
    // whole buffer is read.
    private suspend fun mappedBytes(buffer: com.dorvotro.shady.backend.Buffer): List<Int> {
        buffer.map()
        val out = NativeBuffer(buffer.info.size)
        buffer.readMapped(0, out)
        buffer.unmap()
        return out.bytes()
    }

    @Test
    fun writeMapReadMappedWriteMappedAndCopyBufferToBuffer() = runBlocking {
        val source = context.createBuffer(BufferInfo("source", usages = all, size = 16))
        val target = context.createBuffer(BufferInfo("target", usages = all, size = 16))
        source.write(nativeOf(*bytes))
        // Target is zeroed first, so the bytes the copy leaves alone read as 0.
        target.write(NativeBuffer(16))
        assertEquals(bytes.toList(), mappedBytes(source))

        // Four bytes from source offset 4 land at target offset 8, so target bytes 8 to 11 become
        // 5, 6, 7 and 8.
        context.createCommandBuffer().copyBufferToBuffer(source, target, 4, 8, 4)
        assertEquals(List(8) { 0 } + listOf(5, 6, 7, 8) + List(4) { 0 }, mappedBytes(target))

        source.map()
        // With STD140 layout this write leaves source unchanged, as the next assert shows, while
        // the default layout below puts 9 first and zeros in the other 15 bytes.
        source.writeMapped(0, NativeBuffer(16, MemoryLayout.STD140).apply { buffer!!.put(0, 9) })
        source.unmap()
        assertEquals(bytes.toList(), mappedBytes(source))
        source.map()
        source.writeMapped(0, NativeBuffer(16).apply { buffer!!.put(0, 9) })
        source.unmap()
        assertEquals(listOf(9) + List(15) { 0 }, mappedBytes(source))
    }

    @Test
    fun textureWriteReadResizeAndCopies() = runBlocking {
        // The 16 bytes fill 2 by 2 texels, so the default format takes 4 bytes per texel.
        val texture = context.createTexture(TextureInfo("texture", width = 2, height = 2))
        texture.write(0, nativeOf(*bytes), width = 2, height = 2)
        val read = NativeBuffer(16)
        texture.read(0, read, width = 2, height = 2)
        assertEquals(bytes.toList(), read.bytes())

        val cmd = context.createCommandBuffer()
        val copy = context.createTexture(TextureInfo("copy", width = 2, height = 2))
        // No submit is called on cmd, yet every read below already sees the copy's result.
        cmd.copyImageToImage(texture, copy, 0, 0, 0, 0, 0, 0, 2, 2, 1)
        copy.read(0, read, width = 2, height = 2)
        assertEquals(bytes.toList(), read.bytes())

        val buffer = context.createBuffer(BufferInfo("pixels", usages = all, size = 16))
        cmd.copyImageToBuffer(texture, buffer, 0, 0, 0, 0, 2, 2, 1)
        assertEquals(bytes.toList(), mappedBytes(buffer))
        // The reversed bytes pass through the buffer into copy, so copy reads back 16 down to 1.
        buffer.write(nativeOf(*bytes.reversedArray()))
        cmd.copyBufferToImage(buffer, copy, 0, 2, 2, 1)
        copy.read(0, read, width = 2, height = 2)
        assertEquals(bytes.reversed(), read.bytes())

        // z picks a cube's face, +X, -X, +Y, -Y, +Z, -Z.
        val cube = context.createTexture(TextureInfo("cube", TextureType.TEXTURE_CUBE, width = 2, height = 2))
        // Face 3 is -Y; face 2 reads back all zeros, so writing one face leaves the others
        // untouched.
        cube.write(0, nativeOf(*bytes), z = 3, width = 2, height = 2)
        val face = NativeBuffer(16)
        cube.read(0, face, z = 3, width = 2, height = 2)
        assertEquals(bytes.toList(), face.bytes())
        cube.read(0, face, z = 2, width = 2, height = 2)
        assertEquals(List(16) { 0 }, face.bytes())

        val bgra = context.createTexture(TextureInfo("bgra", width = 2, height = 2, format = TextureFormat.FORMAT_BGRA))
        bgra.write(0, nativeOf(*bytes), width = 2, height = 2)
        // Reading with the same BGRA format returns the bytes in the order they were written.
        bgra.read(0, read, width = 2, height = 2)
        assertEquals(bytes.toList(), read.bytes())

        // An array keeps its layers at every mip level.
        val array = context.createTexture(TextureInfo("array", TextureType.TEXTURE_ARRAY, width = 2, height = 2, depth = 4, mips = 2))
        // glGetTexLevelParameteri queries whichever texture is bound to the target, so binding
        // must come first. Mip level 1 is 1 by 1, yet it keeps depth 4.
        glBindTexture(GL_TEXTURE_2D_ARRAY, array.handle.id)
        assertEquals(4, glGetTexLevelParameteri(GL_TEXTURE_2D_ARRAY, 1, GL_TEXTURE_DEPTH))

        // The resize is checked through GL itself at level 0, giving width 4 and height 3.
        texture.resize(4, 3)
        glBindTexture(GL_TEXTURE_2D, texture.handle.id)
        assertEquals(4, glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH))
        assertEquals(3, glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT))
    }

    @Test
    fun usagesPickTheTargetFirstFlagFirstAndUnknownOnesMakeNoBuffer() = runBlocking {
        val vertex = context.createVertexBuffer(VertexBufferInfo("vertex", listOf(Attribute()), 1))
        assertEquals(GL_ARRAY_BUFFER, vertex.handle.target)
        assertEquals(GL_ELEMENT_ARRAY_BUFFER, context.createIndexBuffer(IndexBufferInfo("index", 1)).handle.target)
        assertEquals(GL_UNIFORM_BUFFER, context.createUniformBuffer("uniform", 16).handle.target)
        // An IndirectBuffer built directly needs create() before its handle has a target.
        assertEquals(GL_DRAW_INDIRECT_BUFFER, IndirectBuffer(context, "indirect", 20).apply { create() }.handle.target)
        assertEquals(GL_COPY_WRITE_BUFFER, context.createStorageBuffer("storage", 16).handle.target)
        val both = VERTEX_BUFFER.rawValue or INDEX_BUFFER.rawValue
        // With both vertex and index flags set, the array buffer target wins.
        assertEquals(GL_ARRAY_BUFFER, context.createBuffer(BufferInfo("both", usages = both, size = 4)).handle.target)
        assertEquals(GL_COPY_READ_BUFFER, context.createBuffer(BufferInfo("copy", usages = all, size = 4)).handle.target)

        // MAP_READ alone matches no target, so no GL buffer is made: the id stays 0 and map
        // returns null.
        val unknown = context.createBuffer(BufferInfo("unknown", usages = MAP_READ.rawValue, size = 4))
        assertEquals(0, unknown.handle.id)
        assertNull(unknown.map())

        // A vertex buffer has no MAP_READ or MAP_WRITE, so it cannot be mapped.
        val log = logged { runBlocking { assertNull(vertex.map()) } }
        assertTrue(log.any { "without MAP_READ/MAP_WRITE" in it })
    }
}
