package pl.pelrevia.aether.ui

import uniffi.risala.RelayClient

/**
 * `enroll` istniejącego usera na tym urządzeniu, zwraca deviceId.
 */
internal suspend fun enrollExistingOk(model: AetherViewModel, u: String, password: String, device: String): Result<String> =
    runCatching {
        // Any exception from opening the client onward becomes a failed Result.
        val c = model.openClient()
        c.enroll(u, password, device)
        c.deviceId()
    }
