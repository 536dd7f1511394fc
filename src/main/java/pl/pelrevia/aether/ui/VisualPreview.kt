package pl.pelrevia.aether.ui

/**
 * Ciphertext and Tifinagh previews of a message.
 */
data class VisualPreview(
    val ciphertextPreview: String,
    val tifinaghPreview: String,
)
