package pl.pelrevia.aether.ui

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import pl.pelrevia.aether.crypto.HistoryStore
import pl.pelrevia.aether.crypto.KeystorePickle
import uniffi.risala.RelayClient
import uniffi.risala.SentInfo

/**
 * Chat state: the connection form, the message history (persisted through
 * HistoryStore), unread counters and decrypted attachment previews.
 */
class AetherViewModel(app: Application) : AndroidViewModel(app) {

    data class ChatMsg(
        val peer: String,
        val mine: Boolean,
        /** Plaintext of the message. */
        val text: String,
        /** Tifinagh rendering of the encrypted message. */
        val encrypted: String,
        val ciphertext: String,
        val sync: Boolean,
        val time: String,
        /** Whether the bubble animates appearing. True for new messages,
         *  false when loaded from history. */
        val animate: Boolean = true,
        /** Attachment manifest JSON ({name,size,mime,blob_id?/path?}).
         *  Empty for text-only messages. */
        val attachmentJson: String = "",
    )

    /* ---- form ---- */
    var server by mutableStateOf("http://127.0.0.1:8080")
    var username by mutableStateOf("")
    var invite by mutableStateOf("")
    var peer by mutableStateOf("")

    /* ---- connected state ---- */
    var status by mutableStateOf("not connected")
    var connected by mutableStateOf(false)
    val messages = mutableStateListOf<ChatMsg>()

    /** RAM-only username roster, never stored. */
    val users = mutableStateListOf<String>()

    /* ---- navigation ---- */
    var openChatRequested by mutableStateOf(false)
    var openContactsRequested by mutableStateOf(false)
    /** Whether we are "inside" the message screen (for the unread state). */
    var chatOpen by mutableStateOf(false)

    /** Unread counter per sender (from polling, until you open the chat). */
    val unread = mutableStateMapOf<String, Int>()

    private val prefs = app.getSharedPreferences("aether_prefs", Context.MODE_PRIVATE)

    /* ---- attachment rendering — decrypted images cached in RAM by key,
     * filled asynchronously so composition stays fast ---- */
    val imageCache = mutableStateMapOf<String, ImageBitmap>()
    private val imageRequested: MutableSet<String> =
        java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private var client: RelayClient? = null
    private var clientServer: String? = null
    private var polling = false

    /** One writer at a time, in call order, so a later snapshot is never overwritten. */
    private val historyWriter = Dispatchers.IO.limitedParallelism(1)

    init {
        prefs.getString("server", null)?.let { server = it }
        prefs.getString("username", null)?.let { username = it }
        tryResume()
    }

    /** Silently restore a session on start — if successful, the app opens
     *  straight into the chat. */
    private fun tryResume() {
        if (username.isBlank()) return
        viewModelScope.launch {
            // Show the stored history before the session is restored.
            loadHistory()
            withContext(Dispatchers.IO) { resumeClient(this@AetherViewModel) }
                .onSuccess { name ->
                    username = name
                    connected = true
                    status = "wznowiono sesję: $name"
                    startPolling()
                    loadUsers()
                }.onFailure { status = "" }
        }
    }

    /* ---- history ---- */

    internal fun saveHistory() {
        if (username.isBlank()) return
        val root = JSONObject()
        val arr = JSONArray()
        for (m in messages) {
            arr.put(
                JSONObject()
                    .put("peer", m.peer)
                    .put("mine", m.mine)
                    .put("text", m.text)
                    .put("encrypted", m.encrypted)
                    .put("ciphertext", m.ciphertext)
                    .put("sync", m.sync)
                    .put("time", m.time)
                    .apply { if (m.attachmentJson.isNotEmpty()) put("attachment", m.attachmentJson) },
            )
        }
        root.put("", arr)
        val u = JSONObject()
        for ((k, v) in unread) u.put(k, v)
        root.put("unread", u)
        val ctx = getApplication<Application>()
        val me = username
        viewModelScope.launch(historyWriter) { saveHistoryFile(ctx, me, root) }
    }

    private fun loadHistory() {
        val json = HistoryStore.load(getApplication<Application>(), username) ?: return
        try {
            val root = JSONObject(json)
            val arr = root.getJSONArray("")
            messages.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                messages.add(
                    ChatMsg(
                        peer = o.getString("peer"),
                        mine = o.getBoolean("mine"),
                        text = o.getString("text"),
                        encrypted = o.optString("encrypted"),
                        ciphertext = o.optString("ciphertext"),
                        sync = o.optBoolean("sync"),
                        time = o.optString("time"),
                        // Never animate historical bubbles — only newly arriving ones.
                        animate = false,
                        attachmentJson = o.optString("attachment"),
                    ),
                )
            }
            val u = root.optJSONObject("unread")
            unread.clear()
            if (u != null) {
                u.keys()?.forEach { key -> unread[key] = u.getInt(key) }
            }
            // Pre-decrypt persisted image attachments.
            for (msg in messages) {
                if (isImageManifest(msg.attachmentJson)) ensureImage(msg.attachmentJson)
            }
        } catch (_: Exception) {
            // Unreadable history file — ignore it.
        }
    }

    /** Applies scanned QR content (the "server" and "invite" query
     *  parameters) into the form fields — plants them only; joining still
     *  needs a username. */
    fun applyJoinUri(uri: String) {
        uri.substringAfter('?', "").split('&').forEach { part ->
            val (k, v) = part.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val value = java.net.URLDecoder.decode(v, "UTF-8")
            when (k) {
                "server" -> server = value
                "invite" -> invite = value
            }
        }
        status = "QR loaded — enter a username and Join"
    }

    /* ---- actions ---- */

    internal fun openClient(): RelayClient {
        val s = server.trim()
        client?.let { if (clientServer == s) return it }
        val ctx = getApplication<Application>()
        val statePath = ctx.filesDir.resolve("risala-state.json").absolutePath
        val key = KeystorePickle.pickleKey()
        return RelayClient(s, 1u, statePath, key)
            .also {
                client = it
                clientServer = s
            }
    }

    fun joinWithInvite(password: String, device: String) {
        val u = username.trim()
        val inv = invite.trim()
        if (u.isEmpty() || inv.isEmpty()) {
            status = "need username + invite"
            return
        }
        viewModelScope.launch {
            status = "joining…"
            withContext(Dispatchers.IO) { joinWithInviteOk(this@AetherViewModel, inv, u, password, device) }
                .onSuccess { dev ->
                    connected = true
                    status = "connected as $u · device ${dev.take(8)}"
                    rememberSession()
                    loadHistory()
                    startPolling()
                    loadUsers()
                }.onFailure { status = "join failed: ${it.message}" }
        }
    }

    fun enrollExisting(password: String, device: String) {
        val u = username.trim()
        viewModelScope.launch {
            status = "enrolling…"
            withContext(Dispatchers.IO) { enrollExistingOk(this@AetherViewModel, u, password, device) }
                .onSuccess {
                    connected = true
                    status = "connected as $u"
                    rememberSession()
                    loadHistory()
                    startPolling()
                    loadUsers()
                }.onFailure { status = "enroll failed: ${it.message}" }
        }
    }

    private fun rememberSession() {
        prefs.edit().putString("server", server.trim()).putString("username", username.trim()).apply()
    }

    /** Fetch the username roster (RAM only). */
    fun loadUsers() {
        val c = client ?: return
        viewModelScope.launch { loadUsers(c, this@AetherViewModel) }
    }

    /** Open a chat with a given contact (from the ContactsScreen). */
    fun pickContact(username: String) {
        peer = username
        unread.remove(username)
        chatOpen = true
        openChatRequested = true
    }

    /** Leave the message screen (for marking it as read). */
    fun backToList() {
        chatOpen = false
    }

    /** Create an SMS invite; the ready share text is handed to onReady. */
    fun createSmsInvite(phone: String?, onReady: (shareText: String) -> Unit) {
        val c = client
        if (c == null) {
            status = ""
            return
        }
        viewModelScope.launch { createSmsInvite(onReady, c, phone, this@AetherViewModel) }
    }

    fun send(text: String) {
        val c = client ?: return
        val to = peer.trim()
        if (to.isEmpty() || text.isBlank()) return
        viewModelScope.launch { sendMessage(this@AetherViewModel, c, to, text) }
    }

    /* ---- attachments ---- */

    /** Sends a picked file (Storage Access Framework Uri) and adds a
     *  message bubble. */
    fun sendFileUri(uri: Uri) {
        val c = client
        if (c == null) {
            status = ""
            return
        }
        val to = peer.trim()
        if (to.isEmpty()) return
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            status = ""
            withContext(Dispatchers.IO) { prepareFile(this@AetherViewModel, ctx, uri, c, to) }.onSuccess { prep ->
                val mime = guessMime(prep.name)
                // Manifest pointing at the local copy of the sent file.
                val att = JSONObject()
                    .put("name", prep.name)
                    .put("size", prep.size)
                    .put("mime", mime)
                    .put("path", prep.path)
                val manifest = att.toString()
                messages.add(
                    ChatMsg(
                        to, true, prep.name,
                        prep.info.tifinagh, prep.info.ciphertext, false, nowHHMM(),
                        attachmentJson = manifest,
                    ),
                )
                saveHistory()
                if (mime.startsWith("image/")) ensureImage(manifest)
                status = "wysłano plik ${prep.name}"
            }.onFailure { status = "nie wysłano pliku: ${it.message}" }
        }
    }

    /** Result of preparing a sent file. */
    internal data class SentFilePrep(val name: String, val size: Long, val info: SentInfo, val path: String)

    /** Opens an attachment via Android (ACTION_VIEW + FileProvider). */
    fun openAttachment(manifestJson: String) {
        val c = client ?: return
        if (manifestJson.isBlank()) return
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            status = "pobieram plik…"
            withContext(Dispatchers.IO) { openAttachmentRes(manifestJson, c, ctx) }
                .onSuccess { (file, mime) ->
                    runCatching {
                        val uri = androidx.core.content.FileProvider.getUriForFile(
                            ctx, "${ctx.packageName}.fileprovider", file,
                        )
                        val i = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, mime)
                            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        ctx.startActivity(i)
                        status = "otwarto ${file.name}"
                    }.onFailure { status = "brak aplikacji do otwarcia pliku" }
                }.onFailure { status = "pobieranie nieudane: ${it.message}" }
        }
    }

    /** Is this an image attachment (a decrypted bitmap can be shown instead
     *  of an icon)? */
    fun isImageManifest(json: String): Boolean {
        if (json.isBlank()) return false
        return runCatching { JSONObject(json).optString("mime").startsWith("image/") }
            .getOrDefault(false)
    }

    /** A stable cache key for an attachment — the blob id, or the local
     *  cache path (for one's own attachments). */
    private fun imageKey(json: String): String? = runCatching {
        val j = JSONObject(json)
        when {
            j.has("blob_id") -> "blob:${j.getString("blob_id")}"
            j.has("path") -> "path:${j.getString("path")}"
            else -> null
        }
    }.getOrNull()

    /** A ready image bitmap, or null until it has been decrypted. An empty
     *  cache entry → the UI asks ensureImage, which converts asynchronously. */
    fun imageFor(json: String): ImageBitmap? {
        val key = imageKey(json) ?: return null
        return imageCache[key]
    }

    /** Decrypts an image attachment into the RAM cache once. Fetch/decrypt
     *  runs on a background thread. */
    fun ensureImage(json: String) {
        if (!isImageManifest(json)) return
        val key = imageKey(json) ?: return
        if (imageCache.containsKey(key)) return
        if (!imageRequested.add(key)) return
        val c = client
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                try {
                    if (json.contains("\"path\"")) {
                        val p = JSONObject(json)
                        val path = p.getString("path")
                        val file = cachedAttachmentFile(path)
                        if (file != null) BitmapFactory.decodeFile(file.absolutePath) else null
                    } else if (json.contains("\"blob_id\"") && c != null) {
                        val ctx = getApplication<Application>()
                        val obj = JSONObject(json)
                        val mime = obj.optString("mime", "application/octet-stream")
                        openAttachmentRes(json, c, ctx)
                            .getOrNull()
                            ?.let { (file, _) ->
                                if (mime.startsWith("image/")) BitmapFactory.decodeFile(file.absolutePath) else null
                            }
                    } else null
                } catch (_: Exception) { null }
            }
            if (bmp != null) imageCache[key] = bmp.asImageBitmap()
            else imageRequested.remove(key)
        }
    }

    /** Resolves a manifest "path" to the local copy in the cache directory,
     *  or null if it lies outside that directory. */
    private fun cachedAttachmentFile(path: String): java.io.File? {
        val base = getApplication<Application>().cacheDir.canonicalFile
        val f = java.io.File(path)
        val file = (if (f.exists()) f else base.resolve(path)).canonicalFile
        return if (file.path.startsWith(base.path + java.io.File.separator)) file else null
    }

    /** Crude guess of the MIME type from the file extension. */
    private fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "pdf" -> "application/pdf"
        "mp4" -> "video/mp4"
        "txt" -> "text/plain"
        "bmp" -> "image/bmp"
        else -> "application/octet-stream"
    }

    internal fun queryNameSize(ctx: Application, uri: Uri): Pair<String, Long> {
        var name = "plik"
        var size = 0L
        ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                val sizeIdx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                if (nameIdx >= 0) cursor.getString(nameIdx)?.let { name = it }
                if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx)
            }
        }
        // Strip path separators so the name cannot point outside the
        // directory it is stored in.
        name = name
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .ifBlank { "plik" }
        return name to size
    }

    /** Background polling: fetch incoming messages and add them to the chat.
     *
     * If the sender's chat is open, the message just shows; otherwise the
     * unread counter grows. */
    private fun startPolling() {
        if (polling) return
        polling = true
        viewModelScope.launch {
            while (polling) {
                client?.let { c ->
                    val incoming = withContext(Dispatchers.IO) { pollIncoming(c) }
                    incoming.forEach { m ->
                        messages.add(
                            ChatMsg(
                                peer = m.fromUser,
                                mine = false,
                                text = m.plaintext,
                                encrypted = m.tifinagh,
                                ciphertext = m.ciphertext,
                                sync = m.sync,
                                time = nowHHMM(),
                                attachmentJson = m.attachmentJson,
                            ),
                        )
                        // Pre-decrypt image attachments in the background.
                        if (isImageManifest(m.attachmentJson)) ensureImage(m.attachmentJson)
                        // If we are not on the sender's chat screen →
                        // increase the unread counter.
                        if (!chatOpen || peer != m.fromUser) {
                            unread[m.fromUser] = (unread[m.fromUser] ?: 0) + 1
                        }
                    }
                    if (incoming.isNotEmpty()) saveHistory()
                }
                delay(2_000)
            }
        }
    }

    override fun onCleared() {
        polling = false
        super.onCleared()
    }

    companion object {
        fun nowHHMM(): String {
            val c = Calendar.getInstance()
            return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        }
    }
}
