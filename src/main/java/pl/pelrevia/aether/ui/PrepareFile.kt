package pl.pelrevia.aether.ui

import android.app.Application
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import uniffi.risala.RelayClient

internal fun prepareFile(
    model: AetherViewModel,
    application: Application,
    uri: Uri,
    client: RelayClient,
    to: String,
): Result<AetherViewModel.SentFilePrep> = runCatching {
    val (name, size) = model.queryNameSize(application, uri)
    // Copy the picked content into the cache so it can be sent from a file path.
    val outDir = application.cacheDir.resolve("outgoing").apply { mkdirs() }
    // Only the last path segment is used so the copy stays inside outDir.
    val outFile = File(outDir, File(name).name)
    // A null stream throws here, and the whole call then returns a failure.
    application.contentResolver.openInputStream(uri)!!.use { input ->
        FileOutputStream(outFile).use { out -> input.copyTo(out) }
    }
    // The file is sent only after the copy is fully written and closed.
    val info = client.sendFile(to, outFile.absolutePath)
    AetherViewModel.SentFilePrep(name, size.toLong(), info, outFile.absolutePath)
}
