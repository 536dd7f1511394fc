package pl.pelrevia.aether.ui

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so only code in this file can construct or use it.
 */
private data class Stage(
    val body: String,
    val status: String,
    val color: Color,
    val mono: Boolean,
)
