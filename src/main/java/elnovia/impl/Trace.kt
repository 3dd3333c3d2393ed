/*
 * Holds a recorded trace: packed int slots, an object array, and the object indices that
 * executeLambda destroys when the reader did not use them. A scope slot is followed by the index
 * just past the scope's contents, so skip jumps over a whole scope at once, while child and id
 * slots advance by one. scanScope and pp walk one scope level from a given slot to the scope's
 * end, then wrap around to the slots before that start, so each entry at that level is visited
 * once.
 */
package elnovia.impl

internal class Trace(val slots: IntArray,
                     val objects: Array<Any?>,
                     val destroyables: IntArray
) {
    override fun toString(): String {
        val sb = StringBuilder()
        pp(sb, 0, 0, slots.size)
        return sb.toString()
    }

    /**
     * Prints in the wrap-around order described above, recursing into each nested scope, whose
     * contents begin two slots after its header.
     */
    fun pp(sb: StringBuilder, start: Int, scopeStart: Int, scopeEnd: Int) {
        assert(scopeStart <= start && start <= scopeEnd) { "$start !in [$scopeStart $scopeEnd)" }
        var slotIndex: Int
        var slot: Int
        slotIndex = start
        while (slotIndex < scopeEnd) {
            slot = slots.get(slotIndex)
            when (SlotKind.kind(slot)) {
                SlotKind.IntScope -> {
                    val key = SlotKind.value(slot)
                    sb.append(" $key {")
                    // slots[slotIndex + 1] holds the end index of the nested scope.
                    pp(sb, slotIndex + 2, slotIndex + 2, slots.get(slotIndex + 1))
                    sb.append(" }")
                }
                SlotKind.KeyScope -> {
                    // For a key scope, the value is an index into objects, where the key itself is
                    // stored.
                    val key = objects.get(SlotKind.value(slot))
                    sb.append(" $key {")
                    pp(sb, slotIndex + 2, slotIndex + 2, slots.get(slotIndex + 1))
                    sb.append(" }")
                }
                SlotKind.Child -> {
                    val child = objects.get(SlotKind.value(slot))
                    sb.append(" Object(${child})")
                }
                SlotKind.Id -> {
                    sb.append(" ID(${SlotKind.value(slot)})")
                }
                else -> { error("unreachable") }
            }
            slotIndex = skip(slots, slot, slotIndex)
        }
        slotIndex = scopeStart
        while (slotIndex < start) {
            slot = slots.get(slotIndex)
            when (SlotKind.kind(slot)) {
                SlotKind.IntScope -> {
                    val key = SlotKind.value(slot)
                    sb.append(" $key {")
                    pp(sb, slotIndex + 2, slotIndex + 2, slots.get(slotIndex + 1))
                    sb.append(" }")
                }
                SlotKind.KeyScope -> {
                    val key = objects.get(SlotKind.value(slot))
                    sb.append(" $key {")
                    pp(sb, slotIndex + 2, slotIndex + 2, slots.get(slotIndex + 1))
                    sb.append(" }")
                }
                SlotKind.Child -> {
                    val child = objects.get(SlotKind.value(slot))
                    sb.append(" Object(${child})")
                }
                SlotKind.Id -> {
                    sb.append(" ID(${SlotKind.value(slot)})")
                }
                else -> { error("unreachable") }
            }
            slotIndex = skip(slots, slot, slotIndex)
        }
    }
}

internal const val NULL_ID = -1

/**
 * Calls f with each slot index and slot at this level, in pp's order. It does not enter nested
 * scopes.
 */
internal inline fun scanScope(slots: IntArray, start: Int, scopeStart: Int, scopeEnd: Int, f: (Int, Int) -> Unit) {
    assert(scopeStart <= start && start <= scopeEnd) { "$start !in [$scopeStart $scopeEnd)" }
    run {
        var slotIndex = start
        while (slotIndex < scopeEnd) {
            val slot = slots[slotIndex]
            f(slotIndex, slot)
            slotIndex = skip(slots, slot, slotIndex)
        }
    }
    var slotIndex = scopeStart
    while (slotIndex < start) {
        val slot = slots[slotIndex]
        f(slotIndex, slot)
        slotIndex = skip(slots, slot, slotIndex)
    }
}

/**
 * Example: a scope header at index 4 whose next slot holds 9 returns 9. A child or id slot at
 * index 4 returns 5.
 */
internal fun skip(slots: IntArray, slot: Int, slotIndex: Int): Int {
    when (SlotKind.kind(slot)) {
        SlotKind.IntScope, SlotKind.KeyScope -> return slots.get(slotIndex + 1)
        SlotKind.Child, SlotKind.Id -> return slotIndex + 1
        else -> error("unreachable")
    }
}

/**
 * The reader is given only slots and objects. executeLambda reads destroyables from the trace
 * itself.
 */
internal fun Trace.reader() = TraceReader(this.slots, this.objects)
