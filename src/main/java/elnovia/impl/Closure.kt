package elnovia.impl

import elnovia.ElnoviaContext

/**
 * A lambda's function with the inputs it closes over. Two closures of the same code with equal
 * inputs are equal, so an unchanged closure lets its lambda be skipped.
 */
internal class Closure(val inputs: Array<out Any?>, val f: Function<*>) : (ElnoviaContext) -> Unit {
    override fun invoke(context: ElnoviaContext) = uncheckedCast<(ElnoviaContext) -> Unit>(f)(context)

    override fun equals(other: Any?): Boolean =
        other is Closure && other.f.javaClass == f.javaClass && other.inputs contentEquals inputs

    override fun hashCode(): Int = 31 * f.javaClass.hashCode() + inputs.contentHashCode()
}

@Suppress("UNCHECKED_CAST")
internal fun <T> uncheckedCast(x: Any?): T = x as T
