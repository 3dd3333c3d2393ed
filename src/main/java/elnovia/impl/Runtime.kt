/*
 * Static entry points that forward scope enter and exit to the context's state, doing nothing when
 * there is none. They also wrap a function and its inputs in a Closure.
 */
package elnovia.impl

import elnovia.ElnoviaContext

object Runtime {
    @JvmStatic
    fun enterScope(context: ElnoviaContext, key: Int) {
        val state = context.elnoviaState
        if (state != null) {
            state.enterScope(key)
        }
    }

    @JvmStatic
    fun exitScope(context: ElnoviaContext) {
        val state = context.elnoviaState
        if (state != null) {
            state.exitScope()
        }
    }

    @JvmStatic
    fun closure(inputs: Array<Any>, f: Any): Any {
        return Closure(inputs, f as Function<*>)
    }
}
