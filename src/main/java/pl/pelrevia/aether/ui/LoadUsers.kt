/*
 * Fetches users on the IO dispatcher and replaces the model's list, or reports the failure in
 * status.
 */
package pl.pelrevia.aether.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.risala.RelayClient

/**
 * Pobiera listę userów poza Main i podmienia [AetherViewModel.users].
 */
internal suspend fun loadUsers(client: RelayClient, model: AetherViewModel) {
    // Clear followed by addAll keeps the same list object.
    withContext(Dispatchers.IO) { runCatching { client.listUsers() } }
        .onSuccess { model.users.clear(); model.users.addAll(it) }
        .onFailure { model.status = "users: ${it.message}" }
}
