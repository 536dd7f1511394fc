package pl.pelrevia.aether.ui

import uniffi.risala.IncomingMessage
import uniffi.risala.RelayClient

// A failed poll yields an empty list.
internal fun pollIncoming(client: RelayClient): List<IncomingMessage> =
    runCatching { client.poll() }.getOrDefault(emptyList())
