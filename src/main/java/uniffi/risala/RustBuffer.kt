package uniffi.risala

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the native library. The field order must match the native struct.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /** The buffer's bytes, big-endian as every value is serialized. */
    internal fun asByteBuffer(size: Long = len): ByteBuffer =
        data!!.getByteBuffer(0, size).order(ByteOrder.BIG_ENDIAN)

    companion object {
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_risala_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        internal fun free(buf: RustBuffer.ByValue) = uniffiRustCall { status ->
            UniffiLib.INSTANCE.ffi_risala_ffi_rustbuffer_free(buf, status)
        }
    }
}
