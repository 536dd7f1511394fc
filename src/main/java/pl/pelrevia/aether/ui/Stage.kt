package pl.pelrevia.aether.ui

import androidx.compose.ui.graphics.Color

/**
 * How one state of a bubble's animation is drawn (Screens.kt).
 */
internal data class Stage(
    val body: String,
    val status: String,
    val color: Color,
    val mono: Boolean,
)
