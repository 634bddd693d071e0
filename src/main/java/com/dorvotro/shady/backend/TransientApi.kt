package com.dorvotro.shady.backend

/**
 * Marks API that may still change.
 */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class TransientApi
