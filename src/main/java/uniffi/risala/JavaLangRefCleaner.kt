/*
 * Backs UniffiCleaner with a java.lang.ref.Cleaner, which runs each registered task after its
 * value becomes phantom reachable.
 */
package uniffi.risala

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = java.lang.ref.Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
