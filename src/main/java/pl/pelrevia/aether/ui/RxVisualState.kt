package pl.pelrevia.aether.ui

/**
 * Visual states for a received encrypted message.
 */
enum class RxVisualState {
    /**
     * Ordinals follow this declaration order, so reordering the constants changes their
     * comparisons.
     */
    INCOMING,
    TIFINAGH,
    CIPHERTEXT,
    VERIFYING,
    AUTHENTICATED,
    REVEALING,
    PLAINTEXT,
    FAILED,
}
