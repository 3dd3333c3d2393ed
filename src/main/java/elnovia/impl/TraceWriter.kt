/*
 * Records a flat trace as an int slot list plus an objects list that slots index into. Each scope
 * is a key slot followed by a slot holding its end index, with id and child slots between. Each
 * exitScope must match an earlier enter, and close packs slots, objects and the indices of
 * Destroyable children into a Trace.
 */
package elnovia.impl

import it.unimi.dsi.fastutil.ints.IntArrayList
import elnovia.Destroyable

class TraceWriter(initialCapacity: Int) {
    private val slots = IntArrayList(initialCapacity)
    private val objects = ArrayList<Any>(initialCapacity)
    private val destroyables = IntArrayList(initialCapacity)
    private val stack = IntArrayList(initialCapacity)

    fun childrenCount() = objects.size

    private fun checkThread() {
    }

    fun enterIntScope(key: Int) {
        enterScope(SlotKind.makeSlot(key, SlotKind.IntScope))
    }

    fun enterKeyScope(key: Any) {
        // Key objects share the index space of children, so childrenCount counts them too.
        val keyIndex = objects.size
        objects.add(key)
        enterScope(SlotKind.makeSlot(keyIndex, SlotKind.KeyScope))
    }

    private fun enterScope(keySlot: Int) {
        checkThread()
        slots.add(keySlot)
        stack.push(slots.size)
        // exitScope overwrites this placeholder with the index just past the scope; for example,
        // enter on an empty writer, then id, then exit gives slots[1] = 3.
        slots.add(-1)
    }

    fun exitScope() {
        checkThread()
        val ret = stack.popInt()
        slots[ret] = slots.size
    }

    fun id(id: Int) {
        checkThread()
        slots.add(SlotKind.makeSlot(id, SlotKind.Id))
    }

    fun child(child: Any) {
        checkThread()
        val childIndex = objects.size
        if (child is Destroyable) {
            destroyables.add(childIndex)
        }
        objects.add(child)
        slots.add(SlotKind.makeSlot(childIndex, SlotKind.Child))
    }

    internal fun close(): Trace {
        return Trace(slots.toIntArray(), objects.toArray(), destroyables.toIntArray())
    }

    /** Auto-balance at b. Throws if it's already worse. */
    fun balance(b: Int) {
        assert(b >= 0 && balance() >= b) { "TraceWriter was already corrupted? $b : ${balance()}" }

        // Each pass closes the innermost open scope at the current end until depth b is reached.
        while (balance() > b) {
            exitScope()
        }

        assert(balance() == b)
    }

    fun balance() = stack.size
}
