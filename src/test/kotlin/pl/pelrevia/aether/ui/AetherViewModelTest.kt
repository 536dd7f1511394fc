/*
 * Drives AetherViewModel under Robolectric. A history saved for one user must come back intact in
 * a new view model, with ciphertext and attachment JSON kept apart. After many quick saves the
 * newest list must be the one stored. A join link must set only the server and invite, and the
 * clock string must have the HH:MM shape. Saves finish in the background, so the tests wait for
 * them, either by polling the store or by joining the view model's coroutine jobs.
 */
package pl.pelrevia.aether.ui

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.pelrevia.aether.crypto.HistoryStore

@RunWith(RobolectricTestRunner::class)
class AetherViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun historyKeepsEncryptedCiphertextAndAttachmentApart() {
        // Seeds the user name through the preferences the view model is expected to read when it
        // is built; commit writes synchronously, so the value is there before construction.
        app.getSharedPreferences("aether_prefs", Context.MODE_PRIVATE).edit().putString("username", "ala").commit()
        val vm = AetherViewModel(app)
        val text = AetherViewModel.ChatMsg("olek", true, "cześć", "ⴰⴱⴲ", "YWJj", false, "10:00")
        val file = AetherViewModel.ChatMsg(
            "olek", false, "a.pdf", "ⴳⴴ", "ZGVm", false, "10:01",
            attachmentJson = """{"name":"a.pdf","mime":"application/pdf","blob_id":"b1"}""",
        )
        vm.messages.addAll(listOf(text, file))
        vm.saveHistory()
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds until the saved JSON holds the second message's blob id,
        // which shows that the whole list reached the store.
        while (HistoryStore.load(app, "ala")?.contains("b1") != true && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }

        val loaded = AetherViewModel(app)
        shadowOf(Looper.getMainLooper()).idle()
        // Restored messages are expected to equal the originals except that animate is false.
        assertEquals(listOf(text, file).map { it.copy(animate = false) }, loaded.messages.toList())
    }

    @Test
    fun quickSuccessiveSavesLeaveTheNewestHistory() {
        val vm = AetherViewModel(app)
        vm.username = "ola"
        repeat(200) { i ->
            vm.messages.add(AetherViewModel.ChatMsg("olek", true, "m$i", "", "", false, "10:00"))
            vm.saveHistory()
        }
        // Waits for every child job of the view model's scope, so all 200 saves have finished
        // before the file is read.
        runBlocking { vm.viewModelScope.coroutineContext[Job]!!.children.toList().joinAll() }

        assertEquals(200, JSONObject(HistoryStore.load(app, "ola")!!).getJSONArray("").length())
    }

    @Test
    fun applyJoinUriPlantsDecodedServerAndInviteOnly() {
        val vm = AetherViewModel(app)
        vm.username = "ala"
        vm.peer = "olek"
        vm.applyJoinUri("aether://join?server=http%3A%2F%2Frelay.local%3A9000&invite=AB%2BCD")
        assertEquals("http://relay.local:9000", vm.server)
        assertEquals("AB+CD", vm.invite)
        assertEquals("ala", vm.username)
        assertEquals("olek", vm.peer)
    }

    @Test
    fun nowHHMMIsZeroPaddedHoursAndMinutes() {
        assertTrue(Regex("\\d\\d:\\d\\d").matches(AetherViewModel.nowHHMM()))
    }
}
