/*
 * Binding layout identifier that adds a mutable address, zero by default.
 */
package com.dorvotro.shady.backend

data class BindingLayoutHandle(var address: Long = 0L) : BindingLayoutId()
