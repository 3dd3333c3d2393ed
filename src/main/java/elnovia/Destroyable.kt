/*
 * Lets remembered objects declare cleanup; onDestroy registers f unless the context is read-only.
 */
package elnovia

/**
 * 作用在组合单元上, 以声明可以在被移除时被清理的资源.
 */
interface Destroyable {
    fun destroy()
}

/**
 * 在非只读上下文中记住一个析构器, 析构时调用回调[f].
 */
fun ElnoviaContext.onDestroy(f: () -> Unit) {
    if (!isReadOnly()) {
        remember { object : Destroyable { override fun destroy() = f() } }
    }
}
