package com.dorvotro.shady.backend

/**
 * Each instance, subclasses included, takes its id when constructed, so copy() also draws a fresh
 * id.
 */
open class CommandBufferId {
    // Takes the next shared id, starting over at 1 once Int.MAX_VALUE is reached
    var id = if (autoIncrementId < Int.MAX_VALUE) autoIncrementId++ else { autoIncrementId = 1; 1 }

    var name: String = ""
}
