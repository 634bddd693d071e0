package com.dorvotro.shady.backend

/**
 * Marks the handles that a [Binding] can carry as its resource.
 */
interface ResourceId
