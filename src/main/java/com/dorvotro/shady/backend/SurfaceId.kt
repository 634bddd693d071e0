/*
 * Open base type that surface identifiers such as SurfaceHandle extend.
 */
package com.dorvotro.shady.backend

open class SurfaceId
