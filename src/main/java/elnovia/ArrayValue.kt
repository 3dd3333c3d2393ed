/*
 * Gives an array element-wise equals and hashCode, so equal contents make equal keys.
 */
package elnovia

/**
 * 包装数组为具有值语义, 目标数组被假定不可变.
 */
class ArrayValue(val array: Array<out Any?>) {
    override fun equals(other: Any?): Boolean = other is ArrayValue && other.array contentEquals array
    override fun hashCode(): Int = array.contentHashCode()
}
