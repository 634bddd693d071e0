/*
 * Names the mouse buttons passed to the press and release callbacks.
 */
package com.dorvotro.shady.event

/**
 * Mouse buttons reported to an [EventListener]; None stands for any other button.
 */
enum class MouseCode {
    Left, Right, Middle, None
}
