/*
 * The JNA callback type that the future poll functions hand to native code.
 */
package uniffi.risala

import com.sun.jna.Callback

internal fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
