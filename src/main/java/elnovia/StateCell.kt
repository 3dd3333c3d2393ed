package elnovia

interface StateCell<T> : Cell<T> {
    fun update(f: (T) -> T)

    /**
     * What state gives with no elnovia state: it reads the value and never changes.
     */
    data class Constant<T>(val value: T) : StateCell<T> {
        override fun ReadScope.read(): T = value

        override fun update(f: (T) -> T) {}
    }
}
