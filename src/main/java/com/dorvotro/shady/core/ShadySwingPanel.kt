package com.dorvotro.shady.core

import androidx.compose.ui.awt.ComposePanel

/**
 * Creates a swing ComposePanel and sets the given [app] as content.
 */
fun ShadySwingPanel(app: ShadyApp): ComposePanel {
    val composePanel = ComposePanel()
    // Renders only once the panel is added to a visible container.
    composePanel.setContent {
        ShadyView(app)
    }
    return composePanel
}
