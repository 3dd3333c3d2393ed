package elnovia

interface Cell<T> {
    fun ReadScope.read(): T

    data class Constant<T>(val c: T): Cell<T> {
        /**
         * Returns c whatever ReadScope is given.
         */
        override fun ReadScope.read(): T = c
    }
}
