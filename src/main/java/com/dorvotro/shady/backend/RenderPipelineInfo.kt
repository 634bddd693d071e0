package com.dorvotro.shady.backend

/**
 * The viewport and scissor are mutable so a renderer can follow a resize; a scissor of zero size
 * leaves scissoring off.
 */
data class RenderPipelineInfo(
    val name: String = "",
    val vertexShader: ShaderHandle? = null,
    val fragmentShader: ShaderHandle? = null,
    val geometryShader: ShaderHandle? = null,
    val vertexBuffer: BufferHandle? = null,
    val indexBuffer: BufferHandle? = null,
    val instanced: Boolean = false,
    val primitiveTopology: PrimitiveTopology = PrimitiveTopology.TRIANGLE_LIST,
    val bindingLayouts: List<BindingLayoutHandle> = emptyList(),
    val stencilState: StencilState = StencilState(),
    val cullMode: CullMode = CullMode.NONE,
    val frontFace: FrontFace = FrontFace.COUNTER_CLOCKWISE,
    val polygonMode: PolygonMode = PolygonMode.FILL,
    val lineWidth: Float = 1f,
    var viewportX: Float = 0f,
    var viewportY: Float = 0f,
    var viewportWidth: Float = 0f,
    var viewportHeight: Float = 0f,
    var viewportMinDepth: Float = 0f,
    var viewportMaxDepth: Float = 1f,
    var scissorX: Int = 0,
    var scissorY: Int = 0,
    var scissorWidth: Int = 0,
    var scissorHeight: Int = 0
)
