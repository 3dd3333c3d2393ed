package elnovia

/**
 * 持有一个[ElnoviaContext]更新器的锚点.
 *
 * @see install
 */
class Anchor {
    /**
     * Null until install runs inside a ElnoviaContext.
     */
    var updater: (() -> Unit)? = null

    /**
     * 调用已安装的更新器, 未安装时抛出异常.
     */
    fun schedule() {
        updater!!()
    }

    /**
     * 从当前上下文取得更新器并保存到锚点中.
     */
    fun ElnoviaContext.install() {
        updater = this.updater()
    }
}
