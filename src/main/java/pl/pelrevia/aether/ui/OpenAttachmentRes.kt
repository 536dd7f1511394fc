package pl.pelrevia.aether.ui

import android.app.Application
import java.io.File
import org.json.JSONObject
import uniffi.risala.RelayClient

/**
 * Pobiera załącznik, zapisuje do cacheDir/downloads, zwraca (plik, mime).
 */
internal suspend fun openAttachmentRes(
    manifestJson: String,
    client: RelayClient,
    ctx: Application,
): Result<Pair<File, String>> = runCatching {
    val m = JSONObject(manifestJson)
    // A missing name falls back to "plik".
    val name = m.optString("name", "plik")
    val bytes = client.downloadAttachment(manifestJson)
    // mkdirs does nothing if the directory already exists. An earlier download with the same name
    // is overwritten.
    val dir = File(ctx.cacheDir, "downloads").apply { mkdirs() }
    // Tylko końcowa część nazwy, żeby nie wyjść poza katalog downloads.
    val out = File(dir, File(name).name).apply { writeBytes(bytes) }
    // A missing mime falls back to application/octet-stream.
    out to m.optString("mime", "application/octet-stream")
}
