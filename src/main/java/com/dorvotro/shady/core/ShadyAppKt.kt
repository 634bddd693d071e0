package com.dorvotro.shady.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextMeasurer

/**
 * Chains after the modifiers already applied, attaching the given node instance.
 */
fun Modifier.addFpsNode(node: FpsModifierNode, textMeasurer: TextMeasurer) = this then FpsElement(node, textMeasurer)
