/*
 * Turns an attachment's JSON into a decoded bitmap, returning null on any failure.
 */
package pl.pelrevia.aether.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.json.JSONObject
import uniffi.risala.RelayClient

/**
 * JSON załącznika → [Bitmap] (blob przez klienta albo wprost z pliku).
 */
internal suspend fun ensureImageBmp(json: String, client: RelayClient?): Bitmap? {
    return try {
        val o = JSONObject(json)
        // JSON with blob_id needs a non-null client; a null client throws, which yields null.
        val bytes = if (o.has("blob_id")) {
            client!!.downloadAttachment(json)
        } else {
            File(o.getString("path")).readBytes()
        }
        // decodeByteArray also returns null for undecodable bytes.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Throwable) {
        null
    }
}
