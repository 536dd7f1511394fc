package uniffi.risala

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a Rust-side object by pointer. The pointer is freed once destroy has run and no
 * callWithPointer call is still in flight.
 */
@Suppress("NAME_SHADOWING")
open class DeviceIdentity: Disposable, AutoCloseable, DeviceIdentityInterface
{

    constructor(pointer: Pointer) {
        this.pointer = pointer
        // The cleaner also frees the Rust object if this wrapper becomes unreachable without
        // destroy.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Only used for tests. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        this.pointer = null
        // The pointer is null here, so the clean action frees nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Creates a new identity on the Rust side.
    constructor() :
        this(
            uniffiRustCall(/* no error */) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_constructor_deviceidentity_new(
        _status)
}
        )

    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the reference that destroy releases. Each in-flight call adds 1, and
    // reaching 0 frees the pointer.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Freed here only when no call is running. Otherwise the last finishing call frees
                // it.
                cleanable.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Repeated close or destroy calls after the first do nothing.
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means the pointer has already been freed, so no new call may start.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a cloned pointer from the Rust side, not the stored one.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // A null pointer, from the test-only constructor, skips the free call.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_free_deviceidentity(ptr, status)
                }
            }
        }
    }

    // On an instance built with NoPointer, pointer!! throws a NullPointerException.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_risala_ffi_fn_clone_deviceidentity(pointer!!, status)
        }
    }

    override fun curve25519B64(): String {
        return FfiConverterString.lift(
            callWithPointer {
    uniffiRustCall(/* no error */) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_deviceidentity_curve25519_b64(it,  _status)
}
}
        )
    }
    
    override fun ed25519B64(): String {
        return FfiConverterString.lift(
            callWithPointer {
    uniffiRustCall(/* no error */) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_deviceidentity_ed25519_b64(it,  _status)
}
}
        )
    }
    
    /**
     * Generate n one-time keys and return them as a JSON upload payload.
     */
    override fun makeOtkUploadJson(`n`: UInt): String {
        return FfiConverterString.lift(
            callWithPointer {
    uniffiRustCall(/* no error */) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_deviceidentity_make_otk_upload_json(it, FfiConverterUInt.lower(`n`),  _status)
}
}
        )
    }
    
    /**
     * Serialize the identity, encrypted with `pickle_key`.
     * Reload via [DeviceIdentity.fromPickle].
     */
    @Throws(FfiException::class)
    override fun toPickle(`pickleKey`: ByteArray): String {
        // Rust-side failures surface as FfiException through the error handler.
        return FfiConverterString.lift(
            callWithPointer {
    uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_method_deviceidentity_to_pickle(it, FfiConverterByteArray.lower(`pickleKey`), _status)
}
}
        )
    }
    

    
    companion object {
        
        /**
         * Restore from a pickle.
         */
        @Throws(FfiException::class)
        fun `fromPickle`(`pickle`: String, `pickleKey`: ByteArray): DeviceIdentity {
            // Rust-side failures surface as FfiException, and no instance is created.
            return FfiConverterTypeDeviceIdentity.lift(
                uniffiRustCallWithError(FfiException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_risala_ffi_fn_constructor_deviceidentity_from_pickle(
        FfiConverterString.lower(`pickle`),
        FfiConverterByteArray.lower(`pickleKey`),
        _status)
}
            )
        }
        
    }
    

}
