/*
 * Int-backed positional IDs: NULL is -1, nextId counts up from 0 process-wide.
 */
package elnovia

@JvmInline
value class ID(val id: Int) {
    override fun toString(): String {
        return "ID(id=$id)"
    }

    companion object {
        val NULL = ID(-1)

        private var nextId: Int = 0
        fun nextId(): ID = ID(nextId++)
    }
}

fun ElnoviaContext.ID(): Int {
    val loaded = loadId()
    // Reuses a loaded ID, else takes a new one; either way it is stored back.
    val loc = if (loaded == ID.NULL) ID.nextId() else loaded
    storeId(loc)
    return loc.id
}

fun ElnoviaContext.positionalId(): Int = ID()
