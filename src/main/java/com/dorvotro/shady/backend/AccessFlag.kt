package com.dorvotro.shady.backend

enum class AccessFlag(val rawValue: Int) {
  /**
   * Values are bit masks; each READ/WRITE pair shares one mask, so rawValue cannot tell the pair
   * apart.
   */
  INDIRECT_COMMAND_READ(1 shl 0x6),
  INDEX_READ(1 shl 0x1),
  VERTEX_ATTRIBUTE_READ(1 shl 0x0),
  UNIFORM_READ(1 shl 0x2),
  /**
   * Zero adds no bits when combined with other flags.
   */
  INPUT_ATTACHMENT_READ(0),
  SHADER_READ((1 shl 0xd) or (1 shl 0x3)),
  SHADER_WRITE((1 shl 0xd) or (1 shl 0x5)),
  COLOR_ATTACHMENT_READ(1 shl 0xa),
  COLOR_ATTACHMENT_WRITE(1 shl 0xa),
  DEPTH_STENCIL_ATTACHMENT_READ(1 shl 0xa),
  DEPTH_STENCIL_ATTACHMENT_WRITE(1 shl 0xa),
  TRANSFER_READ((1 shl 0x7) or (1 shl 0x8)),
  TRANSFER_WRITE((1 shl 0x7) or (1 shl 0x8)),
  HOST_READ(0),
  HOST_WRITE(0),
  // All bits set
  MEMORY_READ(-1),
  MEMORY_WRITE(-1),
  NONE(0),
}
