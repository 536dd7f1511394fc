package uniffi.risala

/**
 * Runs a native object's free action once its Kotlin wrapper is unreachable, or earlier through
 * [Cleanable.clean].
 */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object {
        fun create(): UniffiCleaner = JavaLangRefCleaner()
    }
}
