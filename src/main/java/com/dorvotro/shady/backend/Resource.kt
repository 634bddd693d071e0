/*
 * Gives GPU objects a suspendable create and destroy lifecycle, with reload built from the two.
 */
package com.dorvotro.shady.backend

/**
 * A GPU object with a lifetime: create allocates it, destroy releases it. The default reload
 * destroys and creates it again.
 */
interface Resource {
    suspend fun create()

    suspend fun destroy()

    suspend fun reload() {
        destroy()
        create()
    }
}
