/*
 * Checks under Robolectric that HistoryStore keeps a separate history per user name and gives null
 * for a user with none. It also checks that the plaintext never appears in the app's files
 * directory, that files it cannot read load as null instead of throwing, and that KeystorePickle
 * returns the same 32-byte key on every call.
 */
package pl.pelrevia.aether.crypto

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun historyRoundTripsPerUserEncryptedAtRest() {
        HistoryStore.save(ctx, "ala", """{"m":"secret words"}""")
        HistoryStore.save(ctx, "olek", """{"m":"other"}""")
        assertEquals("""{"m":"secret words"}""", HistoryStore.load(ctx, "ala"))
        assertEquals("""{"m":"other"}""", HistoryStore.load(ctx, "olek"))
        assertNull(HistoryStore.load(ctx, "nobody"))
        // ISO-8859-1 maps each byte to one char, so any file content becomes a string and
        // plaintext bytes would show up as the same text.
        val stored = ctx.filesDir.listFiles()!!.joinToString { String(it.readBytes(), Charsets.ISO_8859_1) }
        assertFalse(stored.contains("secret words"))
    }

    @Test
    fun unreadableHistoryLoadsAsNull() {
        HistoryStore.save(ctx, "ala", "{}")
        // Every stored file is overwritten with 40 zero bytes, so load has to cope with content it
        // cannot decrypt.
        ctx.filesDir.listFiles()!!.forEach { it.writeBytes(ByteArray(40)) }
        assertNull(HistoryStore.load(ctx, "ala"))
    }

    @Test
    fun pickleKeyIsTheSame32BytesOnEveryCall() {
        val key = KeystorePickle.pickleKey()
        assertEquals(32, key.size)
        assertArrayEquals(key, KeystorePickle.pickleKey())
    }
}
