// The relay stand-in (stubs/relay/Relay.java) in a process of its own, on a free loopback port, for
// the host launcher, the example and the tests. Runs from the project directory, as Maven does.
package pl.pelrevia.aether.stubs

import kotlin.concurrent.thread

class RelayProcess : AutoCloseable {
    private val process = ProcessBuilder(
        ProcessHandle.current().info().command().get(), "stubs/relay/Relay.java", "0",
    ).redirectErrorStream(true).start()
    private val out = process.inputStream.bufferedReader()
    val url = out.readLine().substringAfter("listening ")
    val invite = out.readLine().substringAfter("invite ")

    /** Everything the relay printed after its first two lines. */
    val log = StringBuffer()

    init {
        thread(isDaemon = true) { out.forEachLine { log.append(it).append('\n') } }
    }

    override fun close() = process.destroy()
}
