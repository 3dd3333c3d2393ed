package elnovia

/**
 * 包装引用类型以直接比较引用, 而不是值语义.
 */
interface ByReference<T> {
    /**
     * Equality of the byReference implementation depends on the identity of x.
     */
    val x: T
}
