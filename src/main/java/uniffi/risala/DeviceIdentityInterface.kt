package uniffi.risala

/**
 * Code can depend on these methods without the FFI-backed class; DeviceIdentity implements it.
 */
interface DeviceIdentityInterface {
    
    fun curve25519B64(): String
    
    fun ed25519B64(): String
    
    /**
     * Generate n one-time keys and return them as a JSON upload payload.
     */
    fun makeOtkUploadJson(`n`: UInt): String
    
    /**
     * Serialize the identity, encrypted with `pickle_key`.
     * Reload via [DeviceIdentity.fromPickle].
     */
    @Throws(FfiException::class)
    fun toPickle(`pickleKey`: ByteArray): String
    
    companion object
}
