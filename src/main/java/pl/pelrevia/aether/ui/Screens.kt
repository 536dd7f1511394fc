package pl.pelrevia.aether.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import pl.pelrevia.aether.ui.AetherViewModel.ChatMsg

/** The app: a bottom bar over the tabs, or one chat; the ViewModel's navigation flags are followed. */
@Composable
fun AetherApp(vm: AetherViewModel) {
    var tab by rememberSaveable { mutableStateOf(if (vm.connected) Dest.Chats else Dest.Devices) }
    var chat by rememberSaveable { mutableStateOf(false) }
    var motion by rememberSaveable { mutableStateOf(MotionMode.FULL) }
    var wasConnected by rememberSaveable { mutableStateOf(vm.connected) }
    LaunchedEffect(vm.connected) { // joined, enrolled or resumed
        if (vm.connected && !wasConnected) tab = Dest.Chats
        wasConnected = vm.connected
    }
    LaunchedEffect(vm.openChatRequested) { if (vm.openChatRequested) { chat = true; vm.openChatRequested = false } }
    LaunchedEffect(vm.openContactsRequested) {
        if (vm.openContactsRequested) { chat = false; tab = Dest.Contacts; vm.openContactsRequested = false }
    }
    Scaffold(
        topBar = { Text(vm.status, Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.labelMedium) },
        bottomBar = {
            if (!chat) NavigationBar {
                Dest.entries.forEach { NavigationBarItem(tab == it, { tab = it }, { Icon(it.icon, it.label) }, label = { Text(it.label) }) }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            if (chat) ChatScreen(vm, motion) { vm.backToList(); chat = false }
            else when (tab) {
                Dest.Chats -> ChatsScreen(vm)
                Dest.Contacts -> ContactsScreen(vm)
                Dest.Devices -> DevicesScreen(vm)
                Dest.Settings -> SettingsScreen(motion) { motion = it }
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), secret: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, modifier, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )

/** Join with an invite, or enroll this device for an existing user. */
@Composable
fun DevicesScreen(vm: AetherViewModel) {
    var password by rememberSaveable { mutableStateOf("") }
    var device by rememberSaveable { mutableStateOf(android.os.Build.MODEL) }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
        Field("Server", vm.server) { vm.server = it }
        Field("Username", vm.username) { vm.username = it }
        Field("Invite", vm.invite) { vm.invite = it }
        Field("Password", password, secret = true) { password = it }
        Field("Device name", device) { device = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ vm.joinWithInvite(password, device) }) { Text("Join") }
            OutlinedButton({ vm.enrollExisting(password, device) }) { Text("Enroll") }
        }
    }
}

/** One row per peer with messages, most recent first. */
@Composable
fun ChatsScreen(vm: AetherViewModel) {
    LazyColumn {
        items(vm.messages.asReversed().map { it.peer }.distinct()) { p ->
            ListItem({ Text(p) }, Modifier.clickable { vm.pickContact(p) },
                trailingContent = { vm.unread[p]?.let { Badge { Text("$it") } } })
        }
    }
}

@Composable
fun ContactsScreen(vm: AetherViewModel) {
    val ctx = LocalContext.current
    var phone by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadUsers() }
    Column {
        Row(Modifier.padding(16.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Field("Phone", phone, Modifier.weight(1f)) { phone = it }
            Button({
                vm.createSmsInvite(phone) { text ->
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                    ctx.startActivity(Intent.createChooser(send, null))
                }
            }, Modifier.padding(start = 8.dp)) { Text("Invite") }
        }
        LazyColumn { items(vm.users) { u -> ListItem({ Text(u) }, Modifier.clickable { vm.pickContact(u) }) } }
    }
}

@Composable
fun SettingsScreen(motion: MotionMode, onMotion: (MotionMode) -> Unit) {
    Column(Modifier.padding(16.dp)) {
        Text("Bubble animation", style = MaterialTheme.typography.titleMedium)
        MotionMode.entries.forEach { m ->
            Row(Modifier.fillMaxWidth().selectable(m == motion) { onMotion(m) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(m == motion, null)
                Text(m.name)
            }
        }
    }
}

/** The conversation with vm.peer, oldest message first. */
@Composable
fun ChatScreen(vm: AetherViewModel, motion: MotionMode, back: () -> Unit) {
    BackHandler(onBack = back)
    var text by rememberSaveable { mutableStateOf("") }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let(vm::sendFileUri) }
    val msgs = vm.messages.filter { it.peer == vm.peer }
    val list = rememberLazyListState()
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) list.scrollToItem(msgs.lastIndex) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(vm.peer, style = MaterialTheme.typography.titleMedium)
        }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 8.dp), list, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(msgs) { Bubble(vm, it, motion) }
        }
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ pick.launch("*/*") }) { Icon(Icons.Filled.AttachFile, "Attach") }
            Field("Message", text, Modifier.weight(1f)) { text = it }
            IconButton({ vm.send(text); text = "" }) { Icon(Icons.AutoMirrored.Filled.Send, "Send") }
        }
    }
}

/** Messages whose animation has started: reopening a chat does not play it again. */
private val played: MutableSet<ChatMsg> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap())

private val Amber = Color(0xFFB26A00)
private val Green = Color(0xFF2E7D32)

private fun stage(body: String, status: String, color: Color = Color.Gray, mono: Boolean = false) = Stage(body, status, color, mono)

private fun txStage(a: TxAnim, m: ChatMsg) = when (a.state) {
    TxVisualState.DRAFT -> stage(m.text, "…")
    TxVisualState.ENCRYPTING -> stage(m.text, "encrypting…", Amber)
    TxVisualState.CIPHERTEXT -> stage(m.ciphertext, "ciphertext", Amber, true)
    TxVisualState.TIFINAGH, TxVisualState.TRANSMITTING -> stage(m.encrypted, "sealed", Amber)
    TxVisualState.SENT -> stage(m.text, "✓ ${m.time}")
    TxVisualState.DELIVERED -> stage(m.text, "✓✓ ${m.time}", Green)
    TxVisualState.FAILED -> stage(m.text, "failed: ${a.failedReason}", Color.Red)
}

private fun rxStage(s: RxVisualState, m: ChatMsg) = when (s) {
    RxVisualState.INCOMING, RxVisualState.TIFINAGH -> stage(m.encrypted, "incoming…")
    RxVisualState.CIPHERTEXT -> stage(m.ciphertext, "ciphertext", Amber, true)
    RxVisualState.VERIFYING -> stage(m.ciphertext, "verifying…", Amber, true)
    RxVisualState.AUTHENTICATED, RxVisualState.REVEALING -> stage(m.text, "verified", Green)
    RxVisualState.PLAINTEXT -> stage(m.text, m.time)
    RxVisualState.FAILED -> stage(m.ciphertext, "not authentic", Color.Red, true)
}

/** A message bubble; a new message plays its send or receive animation, one Stage per state. */
@Composable
internal fun Bubble(vm: AetherViewModel, msg: ChatMsg, motion: MotionMode) {
    val anim = remember(msg) {
        when {
            !msg.animate || !played.add(msg) -> null
            msg.mine -> TxAnim(msg.text, motion).apply { attachVisual(VisualPreview(msg.ciphertext, msg.encrypted)) }
            else -> RxAnim(msg.encrypted, msg.ciphertext, motion).apply { pendingPlaintext = msg.text }
        }
    }
    fun current() = when (anim) {
        is TxAnim -> txStage(anim, msg)
        is RxAnim -> rxStage(anim.state, msg)
        else -> stage(msg.text, msg.time)
    }
    var shown by remember(msg) { mutableStateOf(current()) }
    if (anim != null) LaunchedEffect(anim) {
        var last = withFrameNanos { it }
        do {
            val dt = withFrameNanos { now -> ((now - last) / 1e9f).also { last = now } }
            val moving = if (anim is TxAnim) {
                anim.tick(dt)
                // The message is already on the relay: it is marked sent once the animation gets there.
                if (anim.state == TxVisualState.TRANSMITTING || anim.mode != MotionMode.FULL) {
                    anim.markSent()
                    if (msg.sync) anim.markDelivered()
                }
                anim.state < TxVisualState.SENT
            } else {
                val rx = anim as RxAnim
                rx.tick(dt)
                rx.maybeApplyPending()
                rx.state < (if (rx.mode == MotionMode.FULL) RxVisualState.PLAINTEXT else RxVisualState.AUTHENTICATED)
            }
            shown = current()
        } while (moving)
    }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            Modifier.fillMaxWidth(0.8f), RoundedCornerShape(12.dp),
            if (msg.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(10.dp, 6.dp)) {
                if (msg.attachmentJson.isNotEmpty()) Attachment(vm, msg.attachmentJson)
                else Text(shown.body, fontFamily = if (shown.mono) FontFamily.Monospace else null)
                Text(shown.status, color = shown.color, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** The picture of an image attachment once decrypted, else the file's name; a tap opens it. */
@Composable
private fun Attachment(vm: AetherViewModel, json: String) {
    val image = vm.isImageManifest(json)
    val bmp = if (image) vm.imageFor(json) else null
    if (image) LaunchedEffect(json, bmp) { if (bmp == null) vm.ensureImage(json) }
    val name = remember(json) { runCatching { JSONObject(json).optString("name") }.getOrDefault("") }
    val open = Modifier.clickable { vm.openAttachment(json) }
    if (bmp != null) Image(bmp, name, open.sizeIn(maxWidth = 240.dp, maxHeight = 240.dp))
    else Text("📎 $name", open)
}
