package com.dorvotro.shady.core

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent

/**
 * Creates a swing ComposePanel and sets the given [app] as content.
 */
fun ShadySwingPanel(app: ShadyApp): ComposePanel {
    val composePanel = ComposePanel()
    // Renders only once the panel is added to a visible container.
    composePanel.setContent {
        // A panel has no window-level key hook, so the view takes the focus and passes keys on.
        val focusRequester = remember { FocusRequester() }
        Box(Modifier.focusRequester(focusRequester).focusable().onKeyEvent { app.window.onKeyEvent(it) }) {
            ShadyView(app)
        }
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }
    return composePanel
}
