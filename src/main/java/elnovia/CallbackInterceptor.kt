/*
 * A hook that runs callbacks; the companion's default calls f directly.
 */
package elnovia

interface CallbackInterceptor {
    fun <T> execute(f: () -> T): T

    companion object : CallbackInterceptor, ElnoviaKey<CallbackInterceptor> {
        override fun <T> execute(f: () -> T): T = f()
    }
}
