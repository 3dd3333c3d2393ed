package elnovia

@JvmInline
value class ID(val id: Int) {
    override fun toString(): String {
        return "ID(id=$id)"
    }

    companion object {
        val NULL = ID(-1)

        /**
         * The counter starts at 0, so generated ids differ from NULL (-1) until Int overflow wraps
         * around.
         */
        private var nextId: Int = 0
        fun nextId(): ID = ID(nextId++)
    }
}
