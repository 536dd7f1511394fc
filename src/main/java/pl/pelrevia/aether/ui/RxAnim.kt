/*
 * Tracks the visual stage of one received message. Under FULL, tick moves it from INCOMING through
 * TIFINAGH and CIPHERTEXT to VERIFYING, waits there for authenticate, then goes on through
 * REVEALING to PLAINTEXT. Other modes never advance by tick.
 */
package pl.pelrevia.aether.ui

// ── Receiving animation ──────────────────────────────────────────────────────
class RxAnim(val tifinaghPreview: String, val ciphertextPreview: String, val mode: MotionMode) {
    var state: RxVisualState = if (mode == MotionMode.OFF) RxVisualState.PLAINTEXT else RxVisualState.INCOMING
        private set
    var plaintext: String? = null
        private set
    var pendingPlaintext: String? = null
    private var t = 0f

    fun authenticate(pt: String) {
        plaintext = pt
        // FAILED is sticky: the plaintext is still stored, but the stage stays FAILED.
        if (state != RxVisualState.FAILED) { state = RxVisualState.AUTHENTICATED; t = 0f }
    }
    fun fail() { state = RxVisualState.FAILED }

    // Hold pending plaintext until FULL mode reaches VERIFYING or AUTHENTICATED.
    fun maybeApplyPending() {
        val p = pendingPlaintext ?: return
        val ready = mode != MotionMode.FULL
            || state == RxVisualState.VERIFYING || state == RxVisualState.AUTHENTICATED
        if (ready) { pendingPlaintext = null; authenticate(p) }
    }

    fun tick(dt: Float) {
        if (mode != MotionMode.FULL) return
        t += dt
        // VERIFYING and PLAINTEXT have no timed exit, so only authenticate moves on from
        // VERIFYING.
        when (state) {
            // With dt 0.1, t reaches 0.2 after two ticks, which passes 0.15, so INCOMING lasts two
            // ticks.
            RxVisualState.INCOMING -> if (t >= 0.15f) go(RxVisualState.TIFINAGH)
            RxVisualState.TIFINAGH -> if (t >= 0.20f) go(RxVisualState.CIPHERTEXT)
            RxVisualState.CIPHERTEXT -> if (t >= 0.20f) go(RxVisualState.VERIFYING)
            RxVisualState.AUTHENTICATED -> if (t >= 0.18f) go(RxVisualState.REVEALING)
            RxVisualState.REVEALING -> if (t >= 0.30f) go(RxVisualState.PLAINTEXT)
            else -> {}
        }
    }
    /**
     * Resetting t makes each threshold count from entering the stage.
     */
    private fun go(s: RxVisualState) { state = s; t = 0f }
}
