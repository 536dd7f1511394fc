/*
 * Binds the native library, found by passing "risala" to findLibraryName, to a Kotlin interface
 * through JNA, which maps each declared method to the native symbol of the same name. The
 * companion loads that library lazily and runs the contract-version and checksum checks on it. It
 * creates a shared UniffiCleaner separately. The declared functions form groups: future operations
 * keyed by a Long handle, with one variant per result type; buffer allocation and release; Short
 * checksum getters; and object constructors, clones, frees and methods that pass native objects as
 * Pointer. The complete, buffer and object functions take a UniffiRustCallStatus last, through
 * which the native side reports the outcome.
 */
package uniffi.risala

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

internal interface UniffiLib : Library {
    companion object {
        /**
         * The library is loaded on first access and then cached. Kotlin's default lazy is
         * synchronized, so concurrent first callers share one load. If loading or either check
         * throws, the value stays unset and the next access tries again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            Native.load(findLibraryName("risala"), UniffiLib::class.java)
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // Both checks run inside also, before lazy stores the result, so no caller ever
                // receives a library that failed either of them.
                uniffiCheckApiChecksums(lib)
            }
        }

        /**
         * The cleaner is created lazily on its own first use, separately from INSTANCE, and every
         * reader shares that one object.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * Cancel, complete, free and poll each come in thirteen variants, from f32 through void, and
     * all of them take the same Long handle. The suffix names the type that the matching complete_
     * variant returns.
     */
    fun ffi_risala_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit

    /**
     * complete_ delivers the result as its return value and reports failure through uniffiOutErr.
     * JNA passes a plain Structure argument by reference and reads it back after the call, so the
     * status fields hold what native code wrote.
     */
    fun ffi_risala_ffi_rust_future_complete_f32(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Float

    fun ffi_risala_ffi_rust_future_complete_f64(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Double

    fun ffi_risala_ffi_rust_future_complete_i16(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Short

    fun ffi_risala_ffi_rust_future_complete_i32(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Int

    fun ffi_risala_ffi_rust_future_complete_i64(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Long

    fun ffi_risala_ffi_rust_future_complete_i8(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Byte

    /**
     * Unlike the constructors' Pointer results, this one is declared nullable, so callers have to
     * handle null.
     */
    fun ffi_risala_ffi_rust_future_complete_pointer(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer?

    fun ffi_risala_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Unsigned results arrive in the signed type of the same width, because the JVM has no
     * unsigned primitives. For example, a u16 of 65535 reads as Short -1, and toUShort() or
     * masking with 0xFFFF recovers 65535.
     */
    fun ffi_risala_ffi_rust_future_complete_u16(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Short

    fun ffi_risala_ffi_rust_future_complete_u32(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Int

    fun ffi_risala_ffi_rust_future_complete_u64(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Long

    fun ffi_risala_ffi_rust_future_complete_u8(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Byte

    fun ffi_risala_ffi_rust_future_complete_void(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    /**
     * free_ takes only the handle and has no status argument, so no failure can be reported back
     * through it.
     */
    fun ffi_risala_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_free_void(`handle`: Long,
    ): Unit

    /**
     * JNA only keeps a callback usable while the Kotlin object passed as callback stays strongly
     * referenced. It must not be garbage collected while native code may still invoke it.
     * callbackData is a Long chosen by the caller, separate from the callback object.
     */
    fun ffi_risala_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    fun ffi_risala_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit

    /**
     * The allocated buffer comes back by value, and any failure appears only in uniffiOutErr.
     */
    fun ffi_risala_ffi_rustbuffer_alloc(`size`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The buffer struct is copied into the call, so the Kotlin object still holds the old pointer
     * afterwards. It must not be read or freed again.
     */
    fun ffi_risala_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    fun ffi_risala_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The buffer goes in by value, so any reallocation is visible only in the returned RustBuffer.
     * Keep the return value and stop using the argument.
     */
    fun ffi_risala_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,
    `additional`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * This call takes no status argument and returns a plain Int, so it cannot report a failure
     * the way the status-taking calls do.
     */
    fun ffi_risala_ffi_uniffi_contract_version(
    ): Int

    /**
     * Each of the 24 checksum getters takes nothing, returns a Short and matches one constructor,
     * func or method below by name. The clone and free functions have no getter.
     */
    fun uniffi_risala_ffi_checksum_constructor_deviceidentity_from_pickle(
    ): Short

    fun uniffi_risala_ffi_checksum_constructor_deviceidentity_new(
    ): Short

    fun uniffi_risala_ffi_checksum_constructor_relayclient_new(
    ): Short

    fun uniffi_risala_ffi_checksum_constructor_sessionstore_new(
    ): Short

    fun uniffi_risala_ffi_checksum_func_content_profile_name(
    ): Short

    fun uniffi_risala_ffi_checksum_func_open_message(
    ): Short

    fun uniffi_risala_ffi_checksum_func_seal_message(
    ): Short

    fun uniffi_risala_ffi_checksum_method_deviceidentity_curve25519_b64(
    ): Short

    fun uniffi_risala_ffi_checksum_method_deviceidentity_ed25519_b64(
    ): Short

    fun uniffi_risala_ffi_checksum_method_deviceidentity_make_otk_upload_json(
    ): Short

    fun uniffi_risala_ffi_checksum_method_deviceidentity_to_pickle(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_create_sms_invite(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_device_id(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_download_attachment(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_enroll(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_list_users(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_poll(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_register_and_enroll(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_resume(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_safety_number(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_send_file(
    ): Short

    fun uniffi_risala_ffi_checksum_method_relayclient_send_text(
    ): Short

    fun uniffi_risala_ffi_checksum_method_sessionstore_establish_outbound(
    ): Short

    fun uniffi_risala_ffi_checksum_method_sessionstore_has(
    ): Short

    /**
     * clone_ returns another Pointer to a native object of the same kind. Constructors and clones
     * are the only sources of the Pointers that the free_ and method functions take.
     */
    fun uniffi_risala_ffi_fn_clone_deviceidentity(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_risala_ffi_fn_clone_relayclient(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_risala_ffi_fn_clone_sessionstore(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    /**
     * Constructors declare a non-null Pointer and signal failure only through uniffiOutErr. Check
     * its code before using the pointer.
     */
    fun uniffi_risala_ffi_fn_constructor_deviceidentity_from_pickle(`pickle`: RustBuffer.ByValue,
    `pickleKey`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_risala_ffi_fn_constructor_deviceidentity_new(`uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_risala_ffi_fn_constructor_relayclient_new(`server`: RustBuffer.ByValue,
    `profileId`: Byte,
    `statePath`: RustBuffer.ByValue,
    `pickleKey`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_risala_ffi_fn_constructor_sessionstore_new(`uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_risala_ffi_fn_free_deviceidentity(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    fun uniffi_risala_ffi_fn_free_relayclient(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    fun uniffi_risala_ffi_fn_free_sessionstore(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    fun uniffi_risala_ffi_fn_func_content_profile_name(`profileId`: Byte,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The free functions open_message and seal_message take native objects as raw Pointers, me and
     * sessions. Those objects must not be freed before the call returns.
     */
    fun uniffi_risala_ffi_fn_func_open_message(`me`: Pointer,
    `sessions`: Pointer,
    `senderCurve25519B64`: RustBuffer.ByValue,
    `envelope`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The output comes back as a RustBuffer owned by the caller. Like every RustBuffer result
     * here, it is released with ffi_risala_ffi_rustbuffer_free once read.
     */
    fun uniffi_risala_ffi_fn_func_seal_message(`sessions`: Pointer,
    `profileId`: Byte,
    `conversationIdHex`: RustBuffer.ByValue,
    `senderDeviceId`: RustBuffer.ByValue,
    `recipientDeviceId`: RustBuffer.ByValue,
    `counter`: Long,
    `timestampMs`: Long,
    `plaintextUtf8`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_deviceidentity_curve25519_b64(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_deviceidentity_ed25519_b64(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * n is passed through as a plain Int, so nothing on this side stops a negative count.
     */
    fun uniffi_risala_ffi_fn_method_deviceidentity_make_otk_upload_json(`ptr`: Pointer,
    `n`: Int,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_deviceidentity_to_pickle(`ptr`: Pointer,
    `pickleKey`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_create_sms_invite(`ptr`: Pointer,
    `phone`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_device_id(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_download_attachment(`ptr`: Pointer,
    `manifestJson`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * enroll and register_and_enroll return Unit, so uniffiOutErr is the only sign of success or
     * failure.
     */
    fun uniffi_risala_ffi_fn_method_relayclient_enroll(`ptr`: Pointer,
    `username`: RustBuffer.ByValue,
    `password`: RustBuffer.ByValue,
    `device`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    fun uniffi_risala_ffi_fn_method_relayclient_list_users(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_poll(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_register_and_enroll(`ptr`: Pointer,
    `invite`: RustBuffer.ByValue,
    `username`: RustBuffer.ByValue,
    `password`: RustBuffer.ByValue,
    `device`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    fun uniffi_risala_ffi_fn_method_relayclient_resume(`ptr`: Pointer,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_safety_number(`ptr`: Pointer,
    `username`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_send_file(`ptr`: Pointer,
    `to`: RustBuffer.ByValue,
    `path`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_relayclient_send_text(`ptr`: Pointer,
    `to`: RustBuffer.ByValue,
    `text`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_risala_ffi_fn_method_sessionstore_establish_outbound(`ptr`: Pointer,
    `me`: Pointer,
    `claimedJson`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit

    /**
     * The answer comes back as a Byte rather than a Kotlin Boolean, so the caller must convert it.
     */
    fun uniffi_risala_ffi_fn_method_sessionstore_has(`ptr`: Pointer,
    `deviceId`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Byte

    
}
