package uniffi.risala

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Client for one account on a relay server, backed by a native Rust object.
 */
public open class RelayClient: Disposable, AutoCloseable, RelayClientInterface
{

    // The cleaner frees the native object once this wrapper is unreachable, or when destroy drops
    // the call counter to zero.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * @suppress
     * Creates an object without a connected Rust object; any call on it fails.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here `pointer` is the property just set to null, so the clean action has nothing to
        // free.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Create a client for `server`, keeping its state at `statePath`.
     */
    constructor(`server`: kotlin.String, `profileId`: kotlin.UByte, `statePath`: kotlin.String, `pickleKey`: kotlin.ByteArray) :
        this(
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_constructor_relayclient_new(FfiConverterString.lower(`server`),FfiConverterUByte.lower(`profileId`),FfiConverterString.lower(`statePath`),FfiConverterByteArray.lower(`pickleKey`),_status)
}
    )

    // Null only for the NoPointer constructor; calls on such an instance then fail in
    // uniffiClonePointer.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy releases; each running call adds
    // one more. The native object is freed only at 0. For example, with one call running, destroy
    // takes it from 2 to 1 and that call's finally takes it to 0 and frees.
    private val callCounter = AtomicLong(1)

    // An empty companion gives callers a place to hang extension functions.
    companion object

    // A static nested class, so the cleanable's action doesn't capture `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, from the NoPointer constructor, means there is nothing to free.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_free_relayclient(ptr, status)
                }
            }
        }
    }

    override fun destroy() {
        // The flag makes repeated destroy or close calls a no-op, so the initial count is dropped
        // only once.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Lets the client be used with `use {}` or try-with-resources; it does the same as destroy.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Every native method goes through here. After destroy, new calls are still accepted while
    // another call keeps the counter above 0. Once it reaches 0 they throw IllegalStateException.
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops the increment from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The counter stays raised until this block returns or throws, so the free cannot run
            // under it.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Throws NullPointerException on an instance made with NoPointer.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            // Call the FFI function to do a clone, which will do whatever it needs to do.
            UniffiLib.INSTANCE.uniffi_risala_ffi_fn_clone_relayclient(this.pointer!!, status)
        }
    }

    /**
     * Get an SMS invite; `phone` is optional.
     */
    @Throws(FfiException::class) override fun `createSmsInvite`(`phone`: kotlin.String?): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    // Native errors surface as FfiException, as declared by @Throws.
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_create_sms_invite(it, FfiConverterOptionalString.lower(`phone`),_status)
}
    }
    )
    
    /**
     * This device's id.
     */
    override fun `deviceId`(): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    // Uses the call without an error type, so no FfiException is declared here.
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_device_id(it, _status)
}
    }
    )
    
    /**
     * Download an attachment from its manifest → bytes.
     */
    @Throws(FfiException::class)
    override fun `downloadAttachment`(`manifestJson`: kotlin.String): kotlin.ByteArray =
        FfiConverterByteArray.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_download_attachment(it, FfiConverterString.lower(`manifestJson`),_status)
}
    }
    )
    
    /**
     * Enroll this device on an existing account.
     */
    @Throws(FfiException::class)
    override fun `enroll`(`username`: kotlin.String, `password`: kotlin.String, `device`: kotlin.String) =
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_enroll(it, FfiConverterString.lower(`username`),FfiConverterString.lower(`password`),FfiConverterString.lower(`device`),_status)
}
        // Makes the method return Unit whatever the native call returns.
        Unit
    }
    
    /** List user names. */
    @Throws(FfiException::class)
    override fun `listUsers`(): List<kotlin.String> =
        FfiConverterSequenceString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_list_users(it, _status)
}
    }
    )
    
    /**
     * Poll the relay once and return the messages waiting for this account.
     */
    @Throws(FfiException::class)
    override fun `poll`(): List<IncomingMessage> =
        FfiConverterSequenceTypeIncomingMessage.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_poll(it, _status)
}
    }
    )
    
    /**
     * Claim an invite, register an account and enroll this device.
     */
    @Throws(FfiException::class)
    override fun `registerAndEnroll`(`invite`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String, `device`: kotlin.String) =
        callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_register_and_enroll(it, FfiConverterString.lower(`invite`),FfiConverterString.lower(`username`),FfiConverterString.lower(`password`),FfiConverterString.lower(`device`),_status)
}
        Unit
    }
    
    /**
     * Resume an already-enrolled session.
     */
    @Throws(FfiException::class) override fun `resume`(): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_resume(it, _status)
}
    }
    )
    
    /**
     * Safety number for `username`.
     */
    @Throws(FfiException::class)
    override fun `safetyNumber`(`username`: kotlin.String): kotlin.String =
        FfiConverterString.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_safety_number(it, FfiConverterString.lower(`username`),_status)
}
    }
    )
    
    /**
     * Send the file at `path` to `to`.
     */
    @Throws(FfiException::class)
    override fun `sendFile`(`to`: kotlin.String, `path`: kotlin.String): SentInfo =
        FfiConverterTypeSentInfo.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_send_file(it, FfiConverterString.lower(`to`),FfiConverterString.lower(`path`),_status)
}
    }
    )
    
    /** Send `text` to `to`. */
    @Throws(FfiException::class)
    override fun `sendText`(`to`: kotlin.String, `text`: kotlin.String): SentInfo =
        FfiConverterTypeSentInfo.lift(
    callWithPointer {
    uniffiRustCallWithError(FfiException) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_relayclient_send_text(it, FfiConverterString.lower(`to`),FfiConverterString.lower(`text`),_status)
}
    }
    )
    

}
