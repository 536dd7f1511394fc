/*
 * Serializes the JSON history root to text and stores it for this user.
 */
package pl.pelrevia.aether.ui

import android.app.Application
import org.json.JSONObject
import pl.pelrevia.aether.crypto.HistoryStore

internal fun saveHistoryFile(ctx: Application, user: String, root: JSONObject) {
    HistoryStore.save(ctx, user, root.toString())
}
