package pl.pelrevia.aether.ui

// ── UI render state ─────────────────────────────────────────────────────────

/**
 * Visual states for an outgoing message.
 */
enum class TxVisualState {
    /**
     * FAILED is last in order but can be entered from any state through markFailed.
     */
    DRAFT,
    ENCRYPTING,
    CIPHERTEXT,
    TIFINAGH,
    TRANSMITTING,
    SENT,
    DELIVERED,

    /** Send failed. */
    FAILED,
}
