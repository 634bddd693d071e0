/*
 * Wraps an existing FpsModifierNode as a Compose modifier element, handing it this element's
 * TextMeasurer whenever Compose creates or updates the node.
 */
package com.dorvotro.shady.core

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.text.TextMeasurer

data class FpsElement(
    private var node: FpsModifierNode,
    private val textMeasurer: TextMeasurer
) : ModifierNodeElement<FpsModifierNode>(){
    override fun create(): FpsModifierNode {
        node.textMeasurer = textMeasurer
        return node
    }

    override fun update(node: FpsModifierNode) {
        // Storing the node Compose passes in keeps this element holding the node it last updated.
        this.node = node
        this.node.textMeasurer = textMeasurer
    }
}
