package elnovia.impl

import elnovia.CallbackInterceptor
import elnovia.OutputCell
import elnovia.ReadScope
import elnovia.StateCell
import elnovia.UpdateQueue

/**
 * Holds a value or a poison, and schedules the lambdas that read it when it changes.
 */
internal class CellImpl<T>(
    private val updateQueue: UpdateQueue,
    private val callbackInterceptor: CallbackInterceptor,
) : StateCell<T>, OutputCell<T> {
    private var result: Result<T> = Result.success(uncheckedCast(null))
    private val dependants = HashSet<Lambda>()

    /**
     * Internal, so that its JVM setter does not clash with [setValue]. An equal value wakes nobody.
     */
    internal var value: T
        get() = result.getOrThrow()
        set(x) {
            val old = result
            result = Result.success(x)
            if (old != result) {
                wakeDependants()
            }
        }

    override fun ReadScope.read(): T = value

    override fun update(f: (T) -> T) = callbackInterceptor.execute { value = f(value) }

    override fun setValue(value: T) = callbackInterceptor.execute { this.value = value }

    override fun poison(x: Throwable) = callbackInterceptor.execute {
        result = Result.failure(x)
        wakeDependants()
    }

    fun addDependant(lambda: Lambda) {
        dependants.add(lambda)
    }

    fun removeDependant(lambda: Lambda) {
        dependants.remove(lambda)
    }

    private fun wakeDependants() {
        dependants.forEach { updateQueue.enqueue { it.schedule() } }
    }
}
