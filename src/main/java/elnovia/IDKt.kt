package elnovia

fun ElnoviaContext.ID(): Int {
    val loaded = loadId()
    // The first call at a position stores a fresh id, and later calls reuse the stored one.
    val loc = if (loaded == ID.NULL) ID.nextId() else loaded
    storeId(loc)
    return loc.id
}

fun ElnoviaContext.positionalId(): Int = ID()
