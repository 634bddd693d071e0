/*
 * Named list of bindings, defaulting to an empty name and list.
 */
package com.dorvotro.shady.backend

data class BindingInfo(
    val name: String = "",
    val bindings: List<Binding> = emptyList(),
)
