/*
 * Opens a client, registers and enrolls with the invite, then returns the device id, with any
 * thrown error captured in the Result.
 */
package pl.pelrevia.aether.ui

import uniffi.risala.RelayClient

/**
 * Join z zaproszeniem: register + enroll, zwraca deviceId.
 */
internal suspend fun joinWithInviteOk(
    model: AetherViewModel,
    inv: String,
    u: String,
    password: String,
    device: String,
): Result<String> = runCatching {
    val c = model.openClient()
    c.registerAndEnroll(inv, u, password, device)
    c.deviceId()
}
