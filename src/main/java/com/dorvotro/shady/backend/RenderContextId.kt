package com.dorvotro.shady.backend

/**
 * Typesafe wrapper around an RenderContext handle pointer address
 */
open class RenderContextId
