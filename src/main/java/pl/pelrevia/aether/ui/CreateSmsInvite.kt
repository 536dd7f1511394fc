/*
 * Requests an SMS invite on the IO dispatcher, passing the invite string to onReady or the error
 * message to status.
 */
package pl.pelrevia.aether.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.risala.RelayClient

/**
 * `createSmsInvite` poza Main; pusty numer idzie jako null.
 */
internal suspend fun createSmsInvite(
    onReady: (String) -> Unit,
    client: RelayClient,
    phone: String?,
    model: AetherViewModel,
) {
    // The callbacks run after withContext returns, so on the caller's dispatcher.
    withContext(Dispatchers.IO) { runCatching { client.createSmsInvite(phone?.ifBlank { null }) } }
        .onSuccess(onReady)
        .onFailure { model.status = "zaproszenie: ${it.message}" }
}
