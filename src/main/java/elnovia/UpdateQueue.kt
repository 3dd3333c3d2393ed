package elnovia

/**
 * Runs the work that cells and updaters hand in; the caller of [elnovia] supplies it, runs what was
 * enqueued, then calls [Elnovia.update].
 */
fun interface UpdateQueue {
    fun enqueue(f: () -> Unit)

    companion object {
        /**
         * Drops what it gets: for cells made outside an elnovia.
         */
        val noop = UpdateQueue {}
    }
}
