/*
 * Wraps an OpenGL sampler object and configures it from a SamplerInfo. create generates the GL
 * name into the handle and then applies the settings through flushInfo, and destroy deletes the
 * name. The handle id is the shared state: 0 means no GL object exists, and each step checks it
 * before touching GL. GL calls run inside validation.check blocks, which are built with the
 * context's debug flag.
 */
package com.dorvotro.shady.backend

import org.lwjgl.opengl.EXTTextureFilterAnisotropic
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL40

class Sampler(context: RenderContext, val info: SamplerInfo) : Resource {

    /**
     * Holds the GL sampler name; it is 0 before create and after destroy.
     */
    val handle = SamplerHandle()
    private val validation = GLValidation(TAG, context.info.isDebug)

    override suspend fun create() {
        // A sampler already exists, so generating again would overwrite and lose the current GL
        // name.
        if (handle.id != 0) return

        validation.check {
            handle.id = GL40.glGenSamplers()
        }

        // If no name came back, there is nothing to configure.
        if (handle.id == 0) return

        validation.check {
            flushInfo()
        }
    }

    override suspend fun destroy() {
        validation.check {
            if (handle.id != 0) {
                GL40.glDeleteSamplers(handle.id)
                // Resetting to 0 makes a repeated destroy a no-op and lets a later create generate
                // a fresh name.
                handle.id = 0
            }
        }
    }

    override suspend fun reload() {
        super.reload()
    }

    /**
     * This is public, so it can re-apply info to an existing sampler, and it returns early while
     * no GL name exists.
     */
    fun flushInfo() {
        if (handle.id == 0) return

        // GL has a single min-filter enum, so getMinFilter merges the filter and the mipmap mode
        // into it.
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_MIN_FILTER,
            getMinFilter(info.minFilter, info.mipmapMode))
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_MAG_FILTER,
            info.magFilter.rawValue)
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_WRAP_S,
            info.addressModeU.rawValue)
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_WRAP_T,
            info.addressModeV.rawValue)
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_WRAP_R,
            info.addressModeW.rawValue)

        // The compare function is written either way, but GL only uses it when the compare mode is
        // GL_COMPARE_REF_TO_TEXTURE.
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_COMPARE_MODE,
            if (info.enableCompare) GL40.GL_COMPARE_REF_TO_TEXTURE else GL40.GL_NONE)
        GL40.glSamplerParameteri(handle.id, GL40.GL_TEXTURE_COMPARE_FUNC,
            info.compareOp.rawValue)

        GL40.glSamplerParameterf(handle.id, GL40.GL_TEXTURE_MIN_LOD, info.minLod)
        GL40.glSamplerParameterf(handle.id, GL40.GL_TEXTURE_MAX_LOD, info.maxLod)
        GL40.glSamplerParameterf(handle.id, GL40.GL_TEXTURE_LOD_BIAS, info.mipLodBias)

        if (info.enableAnisotropy) {
            // Without the EXT anisotropic extension, the anisotropy request is silently skipped.
            if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
                GL40.glSamplerParameterf(handle.id, EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT, info.maxAnisotropy)
            }
        }

        setBorderColor()
        setDebugName()
    }

    /**
     * Float presets use glSamplerParameterfv, while integer presets use glSamplerParameterIiv so
     * the values reach GL as unnormalized integers for integer-format textures.
     */
    private fun setBorderColor() {
        when (info.borderColor) {
            BorderColor.FLOAT_TRANSPARENT_BLACK -> GL40.glSamplerParameterfv(handle.id, GL40.GL_TEXTURE_BORDER_COLOR,
                floatArrayOf(0f, 0f, 0f, 0f))
            BorderColor.FLOAT_OPAQUE_BLACK -> GL40.glSamplerParameterfv(handle.id, GL40.GL_TEXTURE_BORDER_COLOR,
                floatArrayOf(0f, 0f, 0f, 1f))
            BorderColor.FLOAT_OPAQUE_WHITE -> GL40.glSamplerParameterfv(handle.id, GL40.GL_TEXTURE_BORDER_COLOR,
                floatArrayOf(1f, 1f, 1f, 1f))
            BorderColor.INT_TRANSPARENT_BLACK -> GL40.glSamplerParameterIiv(handle.id, GL40.GL_TEXTURE_BORDER_COLOR,
                intArrayOf(0, 0, 0, 0))
            BorderColor.INT_OPAQUE_BLACK -> GL40.glSamplerParameterIiv(handle.id, GL40.GL_TEXTURE_BORDER_COLOR,
                intArrayOf(0, 0, 0, 1))
            BorderColor.INT_OPAQUE_WHITE -> GL40.glSamplerParameterIiv(handle.id, GL40.GL_TEXTURE_BORDER_COLOR,
                intArrayOf(1, 1, 1, 1))
        }
    }

    private fun setDebugName() {
        if (info.name.isNotEmpty() && handle.id != 0) {
        }
    }

    /**
     * For example, LINEAR with NEAREST gives GL_LINEAR_MIPMAP_NEAREST, and the NONE mipmap mode
     * picks a filter that ignores mip levels.
     */
    private fun getMinFilter(filter: SamplerFilter, mipmap: SamplerMipMapMode): Int {
        return when (filter) {
            SamplerFilter.NEAREST -> when (mipmap) {
                SamplerMipMapMode.NONE -> GL40.GL_NEAREST
                SamplerMipMapMode.NEAREST -> GL40.GL_NEAREST_MIPMAP_NEAREST
                SamplerMipMapMode.LINEAR -> GL40.GL_NEAREST_MIPMAP_LINEAR
            }
            SamplerFilter.LINEAR -> when (mipmap) {
                SamplerMipMapMode.NONE -> GL40.GL_LINEAR
                SamplerMipMapMode.NEAREST -> GL40.GL_LINEAR_MIPMAP_NEAREST
                SamplerMipMapMode.LINEAR -> GL40.GL_LINEAR_MIPMAP_LINEAR
            }
        }
    }

    companion object {
        private const val TAG = "GLSampler"
    }
}
