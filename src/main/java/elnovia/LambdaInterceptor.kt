/*
 * Hooks around lambda runs and destruction; the companion's defaults just call f.
 */
package elnovia

interface LambdaInterceptor {
    fun <T> ElnoviaContext.execute(id: ID, f: ElnoviaContext.() -> T, invalidate: () -> Unit): T = f()

    fun destroy(id: ID, f: () -> Unit) = f()

    companion object : LambdaInterceptor, ElnoviaKey<LambdaInterceptor>
}
