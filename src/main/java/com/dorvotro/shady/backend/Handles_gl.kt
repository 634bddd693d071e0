/*
 * Holds a mutable top-level integer counter, autoIncrementId, starting at zero.
 */
package com.dorvotro.shady.backend

var autoIncrementId = 0
