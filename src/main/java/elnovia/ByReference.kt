/*
 * Wraps a value so that equality and hashing use object identity: two wrappers are equal only when
 * they hold the same object.
 */
package elnovia

/**
 * 包装引用类型以直接比较引用, 而不是值语义.
 */
interface ByReference<T> {
    val x: T
}

/**
 * 包装[value]为按引用比较语义.
 */
fun <T> byReference(value: T):ByReference<T> =
    object : ByReference<T> {
        override val x get() = value
        override fun equals(other: Any?) = other is ByReference<*> && other.x === value
        override fun hashCode() = System.identityHashCode(value)
    }
