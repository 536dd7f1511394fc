/*
 * Sends text on the IO dispatcher, then either records it as an outgoing message and saves
 * history, or writes the error to status.
 */
package pl.pelrevia.aether.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.risala.RelayClient

internal suspend fun sendMessage(model: AetherViewModel, client: RelayClient, to: String, text: String) {
    val res = withContext(Dispatchers.IO) { runCatching { client.sendText(to, text) } }
    // This runs back on the caller's context, not IO.
    res.fold(onSuccess = { info ->
        model.messages.add(AetherViewModel.ChatMsg(
            peer = to, mine = true, text = text,
            encrypted = info.tifinagh, ciphertext = info.ciphertext,
            sync = false, time = AetherViewModel.nowHHMM(),
        ))
        model.saveHistory()
    }, onFailure = { e -> model.status = "send failed: ${e.message}" })
}
