/*
 * Pins down the TxAnim and RxAnim state machines, which advance by elapsed seconds passed to tick
 * under a MotionMode. In FULL mode each stage lasts a fixed time, and some stages also wait for an
 * outside event: the visual preview when sending, the pending plaintext when receiving. OFF starts
 * in the final state, and SIMPLE stays in its first state until an explicit call. A FAILED state
 * ignores later success calls.
 */
package pl.pelrevia.aether.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnimTest {
    @Test
    fun txFullStepsThroughTimedStagesAtTheirThresholds() {
        val tx = TxAnim("hi", MotionMode.FULL)
        // 0.21 s keeps DRAFT and 0.22 s moves to ENCRYPTING, so the end of the draft stage lies
        // between those two totals.
        tx.tick(0.21f)
        assertEquals(TxVisualState.DRAFT, tx.state)
        tx.tick(0.01f)
        assertEquals(TxVisualState.ENCRYPTING, tx.state)
        tx.tick(1f)
        // However much time passes, ENCRYPTING holds until attachVisual supplies the preview; a
        // zero tick after that is enough to advance.
        assertEquals("waits for the visual", TxVisualState.ENCRYPTING, tx.state)
        tx.attachVisual(VisualPreview("Y2lwaA==", "ⴰⴱ"))
        tx.tick(0f)
        assertEquals(TxVisualState.CIPHERTEXT, tx.state)
        // Counting from CIPHERTEXT, 0.28 s gives TIFINAGH, 0.62 s still does and 0.63 s gives
        // TRANSMITTING, which then holds however long the ticks are.
        tx.tick(0.28f)
        assertEquals(TxVisualState.TIFINAGH, tx.state)
        tx.tick(0.34f)
        assertEquals(TxVisualState.TIFINAGH, tx.state)
        tx.tick(0.01f)
        assertEquals(TxVisualState.TRANSMITTING, tx.state)
        tx.tick(10f)
        assertEquals(TxVisualState.TRANSMITTING, tx.state)
    }

    @Test
    fun txOtherModesStartAndStayUntilMarked() {
        assertEquals(TxVisualState.SENT, TxAnim("a", MotionMode.OFF).state)
        val simple = TxAnim("a", MotionMode.SIMPLE).apply { attachVisual(VisualPreview("c", "t")); tick(5f) }
        assertEquals(TxVisualState.DRAFT, simple.state)
        simple.markSent()
        assertEquals(TxVisualState.SENT, simple.state)
    }

    @Test
    fun txFailedIsFinalForMarkSent() {
        val tx = TxAnim("a", MotionMode.FULL)
        tx.markFailed("offline")
        tx.markSent()
        assertEquals(TxVisualState.FAILED, tx.state)
        assertEquals("offline", tx.failedReason)
    }

    @Test
    fun rxFullStepsThroughStagesAndWaitsInVerifying() {
        val rx = RxAnim("ⴰ", "YQ==", MotionMode.FULL)
        rx.pendingPlaintext = "hello"
        // 0.15 s already reaches TIFINAGH, but maybeApplyPending must leave the plaintext pending
        // until the state is VERIFYING.
        rx.tick(0.15f); rx.maybeApplyPending()
        assertEquals(RxVisualState.TIFINAGH, rx.state)
        assertEquals("not ready before VERIFYING", "hello", rx.pendingPlaintext)
        // Long ticks stop at VERIFYING, because only applying the pending plaintext moves on to
        // AUTHENTICATED.
        rx.tick(0.2f); rx.tick(0.2f); rx.tick(5f)
        assertEquals(RxVisualState.VERIFYING, rx.state)
        rx.maybeApplyPending()
        assertNull(rx.pendingPlaintext)
        assertEquals(RxVisualState.AUTHENTICATED, rx.state)
        // After authentication the reveal runs on time again: 0.18 s gives REVEALING and 0.3 s
        // more gives PLAINTEXT.
        rx.tick(0.18f)
        assertEquals(RxVisualState.REVEALING, rx.state)
        rx.tick(0.3f)
        assertEquals(RxVisualState.PLAINTEXT, rx.state)
        assertEquals("hello", rx.plaintext)
    }

    @Test
    fun rxOtherModesStartStayAndApplyPendingAtOnce() {
        assertEquals(RxVisualState.PLAINTEXT, RxAnim("t", "c", MotionMode.OFF).state)
        val rx = RxAnim("t", "c", MotionMode.SIMPLE)
        rx.tick(5f)
        assertEquals(RxVisualState.INCOMING, rx.state)
        rx.pendingPlaintext = "x"
        rx.maybeApplyPending()
        assertEquals(RxVisualState.AUTHENTICATED, rx.state)
        assertEquals("x", rx.plaintext)
    }

    @Test
    fun rxFailedIsFinalForAuthenticate() {
        val rx = RxAnim("t", "c", MotionMode.FULL)
        rx.fail()
        // authenticate after fail still stores the plaintext but leaves the state FAILED.
        rx.authenticate("late")
        assertEquals(RxVisualState.FAILED, rx.state)
        assertEquals("late", rx.plaintext)
    }
}
