package elnovia

/**
 * 作用在组合单元上, 以声明可以在被移除时被清理的资源.
 */
interface Destroyable {
    fun destroy()
}
