/*
 * Opens the model's client, resumes it and wraps any thrown exception in the Result.
 */
package pl.pelrevia.aether.ui

internal fun resumeClient(model: AetherViewModel): Result<String> =
    runCatching { model.openClient().resume() }
