/*
 * Runs the uniffi RelayClient end to end against the relay that RelayProcess starts in its own
 * process, with each client keeping its state file in a fresh temporary folder. The tests cover
 * text and file exchange between two accounts, single-use invites, a second device that also gets
 * copies of its own account's sent messages, resuming from a state file under the right pickle
 * key, and the DeviceIdentity pickle. The relay's log of stored bodies lets the tests look at what
 * the server holds.
 */
package uniffi.risala

import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import pl.pelrevia.aether.stubs.RelayProcess

class RisalaTest {
    @get:Rule val tmp = TemporaryFolder()
    private val relay = RelayProcess()
    /**
     * Fixed pickle key holding the bytes 0 to 31; other 32-byte keys are expected to be refused
     * for state made under this one.
     */
    private val key = ByteArray(32) { it.toByte() }

    @After fun stop() = relay.close()

    /**
     * The default state name counts what the temporary folder already holds, for example s0 while
     * it is empty, so the name changes as entries appear there.
     */
    private fun client(state: String = "s${tmp.root.list()!!.size}", pickleKey: ByteArray = key) =
        RelayClient(relay.url, 1u, File(tmp.root, state).path, pickleKey)

    /** ala joins with the relay's first invite, olek with one from ala. */
    private fun twoAccounts(): Pair<RelayClient, RelayClient> {
        val ala = client().apply { registerAndEnroll(relay.invite, "ala", "pw1", "phone") }
        // The link carries the invite code after "invite=", which is cut out for olek's
        // registration.
        val link = ala.createSmsInvite(null)
        val olek = client().apply { registerAndEnroll(link.substringAfter("invite="), "olek", "pw2", "tablet") }
        return ala to olek
    }

    /**
     * The relay logs each accepted body as "stored <device> <base64>"; decoding the last field as
     * ISO-8859-1 keeps every byte, so plaintext would be found as text.
     */
    private fun storedBodies() = relay.log.lines().filter { it.startsWith("stored ") }
        .map { String(Base64.getDecoder().decode(it.substringAfterLast(' ')), Charsets.ISO_8859_1) }

    @Test
    fun twoAccountsExchangeTextsSealedAtTheRelay() {
        val (ala, olek) = twoAccounts()
        val sent = ala.sendText("olek", "meet at the old mill at noon")
        assertTrue(sent.tifinagh.all { it in '\u2d30'..'\u2d6f' })
        val got = olek.poll().single()
        assertEquals(listOf("ala", "meet at the old mill at noon", false, ""),
            listOf(got.fromUser, got.plaintext, got.sync, got.attachmentJson))
        assertEquals(sent.ciphertext, got.ciphertext)
        olek.sendText("ala", "see you there, bring the map")
        assertEquals("see you there, bring the map", ala.poll().single().plaintext)
        // The relay must hold bodies, yet none may contain either message's words.
        assertTrue(storedBodies().isNotEmpty() && storedBodies().none { "mill" in it || "map" in it })
        // Both sides are expected to derive the same safety number for the pair.
        assertEquals(ala.safetyNumber("olek"), olek.safetyNumber("ala"))
        assertEquals(listOf("ala", "olek"), olek.listUsers().sorted())
    }

    @Test
    fun fileRoundTripKeepsBytesAndImageMime() {
        val (ala, olek) = twoAccounts()
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val png = tmp.newFile("pic.png").apply { writeBytes(bytes) }
        ala.sendFile("olek", png.path)
        val msg = olek.poll().single()
        assertEquals("pic.png", msg.plaintext)
        assertTrue(msg.attachmentJson.contains("\"mime\":\"image/png\""))
        assertArrayEquals(bytes, olek.downloadAttachment(msg.attachmentJson))
        // The sender reads its own attachment back from the local path in the JSON, which has no
        // blob id.
        assertArrayEquals(bytes, ala.downloadAttachment("""{"name":"pic.png","path":"${png.path}"}"""))
    }

    @Test
    fun invitesWorkOnceAndUnknownOnesFail() {
        client().registerAndEnroll(relay.invite, "ala", "pw", "phone")
        // The relay's first invite is spent by now, and an unknown code fails the same way; the
        // relay answers 410 for both.
        assertThrows(FfiException::class.java) { client().registerAndEnroll(relay.invite, "ola", "pw", "phone") }
        assertThrows(FfiException::class.java) { client().registerAndEnroll("NOSUCH", "ola", "pw", "phone") }
    }

    @Test
    fun enrolledSecondDeviceGetsMessagesAndSyncCopies() {
        val (ala, olek) = twoAccounts()
        // The relay answers a wrong password with 403, and the exception must carry a non-blank
        // message.
        val wrong = assertThrows(FfiException::class.java) { client().enroll("ala", "bad", "laptop") }
        assertTrue(wrong.message!!.isNotBlank())
        val laptop = client().apply { enroll("ala", "pw1", "laptop") }
        assertFalse(laptop.deviceId() == ala.deviceId())
        olek.sendText("ala", "to both devices")
        assertEquals("to both devices", laptop.poll().single().plaintext)
        assertEquals("to both devices", ala.poll().single().plaintext)
        ala.sendText("olek", "from the phone")
        // The laptop gets a copy of what the phone sent, marked with sync true and the account's
        // own user as sender.
        val copy = laptop.poll().single()
        assertEquals(listOf("ala", "from the phone", true), listOf(copy.fromUser, copy.plaintext, copy.sync))
    }

    @Test
    fun stateFileResumesAndNeedsItsPickleKey() {
        client("state").registerAndEnroll(relay.invite, "ala", "pw", "phone")
        assertEquals("ala", client("state").resume())
        // Opening existing state with another key must fail already in the constructor.
        assertThrows(FfiException::class.java) { client("state", ByteArray(32)) }
        // State that was never registered gives nothing to resume.
        assertThrows(FfiException::class.java) { client("empty").resume() }
    }

    @Test
    fun deviceIdentityPickleRoundTripsUnderItsKey() {
        val id = DeviceIdentity()
        val pickle = id.toPickle(key)
        val back = DeviceIdentity.fromPickle(pickle, key)
        assertEquals(id.curve25519B64() to id.ed25519B64(), back.curve25519B64() to back.ed25519B64())
        // The same pickle must be refused under a different key.
        assertThrows(FfiException::class.java) { DeviceIdentity.fromPickle(pickle, ByteArray(32)) }
    }
}
