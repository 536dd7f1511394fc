/*
 * Tracks how an outgoing message is drawn: under FULL motion, tick steps DRAFT, ENCRYPTING,
 * CIPHERTEXT, TIFINAGH, TRANSMITTING after fixed delays, resetting elapsed on each step, and
 * ENCRYPTING also waits for attachVisual. The mark methods set SENT, DELIVERED or FAILED from
 * outside; OFF mode starts at SENT.
 */
package pl.pelrevia.aether.ui

/**
 * UI-only transmission animation state.
 */
class TxAnim(
    val plaintext: String,
    val mode: MotionMode,
) {
    var state: TxVisualState =
        if (mode == MotionMode.OFF) TxVisualState.SENT else TxVisualState.DRAFT
        private set

    var visual: VisualPreview? = null

    var failedReason: String? = null

    fun attachVisual(v: VisualPreview) { visual = v }

    fun markSent() {
        // Once FAILED, a late markSent keeps the failure shown.
        if (state == TxVisualState.FAILED) return
        state = TxVisualState.SENT
        elapsed = 0f
    }

    fun markDelivered() { state = TxVisualState.DELIVERED }

    fun markFailed(reason: String) {
        state = TxVisualState.FAILED
        failedReason = reason
    }

    private var elapsed = 0f

    fun tick(dt: Float) {
        // In any mode other than FULL, tick does nothing, so the state changes only through the
        // mark calls.
        if (mode != MotionMode.FULL) return
        elapsed += dt
        when (state) {
            TxVisualState.DRAFT -> {
                if (elapsed >= 0.22f) enterState(TxVisualState.ENCRYPTING)
            }
            TxVisualState.ENCRYPTING -> {
                // Waits until the visual has arrived.
                if (visual != null && elapsed >= 0.20f) enterState(TxVisualState.CIPHERTEXT)
            }
            TxVisualState.CIPHERTEXT -> {
                if (elapsed >= 0.28f) enterState(TxVisualState.TIFINAGH)
            }
            TxVisualState.TIFINAGH -> {
                if (elapsed >= 0.35f) enterState(TxVisualState.TRANSMITTING)
            }
            else -> {} // no auto-advance
        }
    }

    private fun enterState(s: TxVisualState) {
        state = s
        elapsed = 0f
    }
}
