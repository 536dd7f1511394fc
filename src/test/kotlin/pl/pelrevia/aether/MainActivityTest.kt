package pl.pelrevia.aether

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.pelrevia.aether.stubs.RelayProcess
import pl.pelrevia.aether.ui.AetherViewModel
import uniffi.risala.RelayClient

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val relay = RelayProcess()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm get() = ViewModelProvider(rule.activity)[AetherViewModel::class.java]

    // lifecycle keeps its AndroidViewModelFactory, holding the first test's Application, in a static
    // that Robolectric does not reset: clear it before the rule starts the activity.
    init { ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null) }

    @After fun stopRelay() = relay.close()

    /** Waits for work on real threads, letting the 2 s polling loop turn meanwhile. */
    private fun until(done: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); done() }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun join(user: String = "alice", invite: String = relay.invite) {
        rule.onNodeWithText("Server").performTextReplacement(relay.url)
        rule.onNodeWithText("Username").performTextInput(user)
        rule.onNodeWithText("Invite").performTextReplacement(invite)
        rule.onNodeWithText("Join").performScrollTo().performClick()
    }

    /** A second account, joined with an invite that alice shares. */
    private fun bob(): RelayClient {
        var share = ""
        until { vm.connected }
        vm.createSmsInvite(null) { share = it }
        until { share.isNotEmpty() }
        return RelayClient(relay.url, 1u, File(app.filesDir, "bob").path, ByteArray(32))
            .apply { registerAndEnroll(share.substringAfter("invite="), "bob", "pw", "phone") }
    }

    private fun started(action: String): Intent {
        var found: Intent? = null
        until { found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }; found != null }
        return found!!
    }

    @Test fun joinNeedsAnInviteThenLandsOnChats() {
        join(invite = "")
        rule.onNodeWithText("need username + invite").assertExists()
        rule.onNodeWithText("Username").performTextClearance()
        join()
        until { shows("connected as alice") }
        rule.onNodeWithText("Czaty").assertIsSelected()
    }

    @Test fun messagesBetweenTwoAccounts() {
        join()
        val bob = bob()
        bob.sendText("alice", "hi alice")
        until { shows("bob") }
        rule.onNodeWithText("bob").assert(hasText("1")).performClick()
        rule.onNodeWithText("hi alice").assertExists()
        rule.onNodeWithText("Message").performTextInput("hello bob")
        rule.onNodeWithContentDescription("Send").performClick()
        until { shows("hello bob") }
        assertEquals("hello bob", bob.poll().single().plaintext)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("bob").assert(!hasText("1"))
    }

    @Test fun contactsListUsersAndInviteIsShared() {
        join()
        bob()
        rule.onNodeWithText("Kontakty").performClick()
        until { shows("bob") }
        rule.onNodeWithText("alice").assertExists()
        rule.onNodeWithText("Invite").performClick()
        val send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("aether://join?server="))
    }

    @Suppress("DEPRECATION") // BaseCursor: how the shadow resolver answers query()
    @Test fun attachedFileOpensThroughFileProvider() {
        join()
        bob()
        rule.onNodeWithText("Kontakty").performClick()
        until { shows("bob") }
        rule.onNodeWithText("bob").performClick()
        val uri = Uri.parse("content://test.files/note.txt")
        shadowOf(app.contentResolver).registerInputStream(uri, "a note".byteInputStream())
        shadowOf(app.contentResolver).setCursor(uri, object : org.robolectric.fakes.BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(name: String) = if (name == OpenableColumns.DISPLAY_NAME) 0 else 1
            override fun getString(i: Int) = "note.txt"
            override fun isNull(i: Int) = false
            override fun getLong(i: Int) = 6L
            override fun close() {}
        })
        rule.onNodeWithContentDescription("Attach").performClick()
        val pick = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(rule.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        until { shows("📎 note.txt") }
        rule.onNodeWithText("📎 note.txt").performClick()
        assertEquals("content://pl.pelrevia.aether.fileprovider/downloads/note.txt", started(Intent.ACTION_VIEW).data.toString())
    }

    @Test fun joinLinkInTheLaunchIntentFillsTheForm() {
        rule.activityRule.scenario.close()
        val link = Uri.parse("aether://join?server=${URLEncoder.encode(relay.url, "UTF-8")}&invite=${relay.invite}")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, app, MainActivity::class.java)).use {
            rule.onNodeWithText("Server").assert(hasText(relay.url))
            rule.onNodeWithText("Invite").assert(hasText(relay.invite))
        }
    }

    @Test fun newViewModelResumesTheSessionWithHistory() {
        join()
        bob().sendText("alice", "hi alice")
        until { shows("bob") && app.filesDir.list()!!.any { it.startsWith("history-") } }
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        until { shows("wznowiono sesję: alice") }
        rule.onNodeWithText("bob").performClick()
        rule.onNodeWithText("hi alice").assertExists()
    }
}
