/*
 * Lets callers destroy several values at once, skipping any that aren't Disposable.
 */
package uniffi.risala

interface Disposable {
    fun destroy()
    companion object {
        fun destroy(vararg args: Any?) {
            args.filterIsInstance<Disposable>()
                .forEach(Disposable::destroy)
        }
    }
}
