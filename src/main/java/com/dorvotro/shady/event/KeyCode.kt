/*
 * Enumerates the non-character keys delivered as KeyCode; typed characters arrive on their own
 * through onKeyTyped. The order of declaration fixes each entry's ordinal.
 */
package com.dorvotro.shady.event

/**
 * Keys reported to an [EventListener]; Null stands for a key without an entry.
 */
enum class KeyCode {
    Space, Esc, Enter, Tab, Backspace, Insert, Delete,
    Right, Left, Down, Up, PageUp, PageDown, Home, End,
    CapsLock, ScrollLock, NumLock, PrintScreen, Pause,
    F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
    KP0, KP1, KP2, KP3, KP4, KP5, KP6, KP7, KP8, KP9,
    KPDivide, KPMultiply, KPSubtract, KPAdd, KPEnter, KPEqual,
    LeftShift, LeftControl, LeftAlt, RightShift, RightControl, RightAlt, Menu,
    Null
}
