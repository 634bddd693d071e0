/*
 * Declares the top-level integer constant HANDLE_NULL, whose value is zero.
 */
package com.dorvotro.shady.backend

const val HANDLE_NULL = 0
