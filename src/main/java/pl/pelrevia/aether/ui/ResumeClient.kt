package pl.pelrevia.aether.ui

/**
 * Errors from either opening or resuming come back as a failure.
 */
private fun resumeClient(model: AetherViewModel): Result<String> =
    runCatching { model.openClient().resume() }
