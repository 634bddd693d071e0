/*
 * Base identifier whose id is always 0, with optional binding info.
 */
package com.dorvotro.shady.backend

open class BindingLayoutId {
  val id: Int = 0

  var info: BindingInfo? = null
}
