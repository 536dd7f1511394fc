package uniffi.risala

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Moves values across the native boundary. Values inside a buffer are serialized big-endian:
 * integers as themselves, strings and byte arrays as an Int length and their bytes, optionals as a
 * 0/1 byte and the value, sequences as an Int count and their items, records field by field.
 */
internal interface FfiConverterRustBuffer<KotlinType> {
    fun read(buf: ByteBuffer): KotlinType

    /** Reads the whole buffer as one serialized value, then frees it. */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            val byteBuf = rbuf.asByteBuffer()
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    fun lift(value: RustBuffer.ByValue): KotlinType = liftFromRustBuffer(value)
}

/** A buffer of size bytes, filled by write; its length is what write put in. */
internal inline fun lowerIntoRustBuffer(size: Int, write: (ByteBuffer) -> Unit): RustBuffer.ByValue {
    val rbuf = RustBuffer.alloc(size.toULong())
    try {
        val bbuf = rbuf.asByteBuffer(size.toLong())
        write(bbuf)
        rbuf.len = bbuf.position().toLong()
        return rbuf
    } catch (e: Throwable) {
        RustBuffer.free(rbuf)
        throw e
    }
}

internal fun ByteBuffer.readBytes(): ByteArray = ByteArray(getInt()).also { get(it) }

/** A top-level string crosses as a buffer of its bare UTF-8 bytes. */
internal object FfiConverterString : FfiConverterRustBuffer<String> {
    override fun read(buf: ByteBuffer): String = buf.readBytes().toString(Charsets.UTF_8)

    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer().get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return lowerIntoRustBuffer(bytes.size) { it.put(bytes) }
    }
}

internal object FfiConverterUInt {
    fun lower(value: UInt): Int = value.toInt()
}

internal object FfiConverterUByte {
    fun lower(value: UByte): Byte = value.toByte()
}

internal object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray = buf.readBytes()

    fun lower(value: ByteArray): RustBuffer.ByValue =
        lowerIntoRustBuffer(4 + value.size) { it.putInt(value.size); it.put(value) }
}

internal object FfiConverterOptionalString {
    fun lower(value: String?): RustBuffer.ByValue {
        val bytes = value?.toByteArray(Charsets.UTF_8)
        return lowerIntoRustBuffer(5 + (bytes?.size ?: 0)) {
            if (bytes == null) {
                it.put(0)
            } else {
                it.put(1)
                it.putInt(bytes.size)
                it.put(bytes)
            }
        }
    }
}

internal object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> = List(buf.getInt()) { FfiConverterString.read(buf) }
}

internal object FfiConverterTypeIncomingMessage : FfiConverterRustBuffer<IncomingMessage> {
    override fun read(buf: ByteBuffer): IncomingMessage = IncomingMessage(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        buf.get().toInt() != 0,
        FfiConverterString.read(buf),
    )
}

internal object FfiConverterSequenceTypeIncomingMessage : FfiConverterRustBuffer<List<IncomingMessage>> {
    override fun read(buf: ByteBuffer): List<IncomingMessage> =
        List(buf.getInt()) { FfiConverterTypeIncomingMessage.read(buf) }
}

internal object FfiConverterTypeSentInfo : FfiConverterRustBuffer<SentInfo> {
    override fun read(buf: ByteBuffer): SentInfo =
        SentInfo(FfiConverterString.read(buf), FfiConverterString.read(buf))
}

internal object FfiConverterTypeDeviceIdentity {
    fun lift(value: Pointer): DeviceIdentity = DeviceIdentity(value)
}
