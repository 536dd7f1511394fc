// The README's example: the binding's calls that the app itself doesn't make, against a relay
// stand-in of its own. Run: mvn -q test -Dtest=BindingExample -Dsurefire.failIfNoSpecifiedTests=false
import java.nio.file.Files
import org.junit.Test
import pl.pelrevia.aether.stubs.RelayProcess
import uniffi.risala.DeviceIdentity
import uniffi.risala.RelayClient

class BindingExample {
    @Test
    fun run() = RelayProcess().use { relay ->
        val key = ByteArray(32) { 7 }
        val id = DeviceIdentity()
        println("identity: curve25519 ${id.curve25519B64()} ed25519 ${id.ed25519B64()}")
        println("one-time keys: ${id.makeOtkUploadJson(2u)}")
        val restored = DeviceIdentity.fromPickle(id.toPickle(key), key)
        println("restored from its pickle: ${restored.curve25519B64() == id.curve25519B64()}")

        val dir = Files.createTempDirectory("example").toFile()
        val ala = RelayClient(relay.url, 1u, dir.resolve("ala").path, key)
        ala.registerAndEnroll(relay.invite, "ala", "secret", "phone")
        val olek = RelayClient(relay.url, 1u, dir.resolve("olek").path, key)
        olek.registerAndEnroll(ala.createSmsInvite(null).substringAfter("invite="), "olek", "secret", "phone")
        println("safety number, ala's view:  ${ala.safetyNumber("olek")}")
        println("safety number, olek's view: ${olek.safetyNumber("ala")}")
    }
}
