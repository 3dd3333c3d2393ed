package elnovia.impl

import it.unimi.dsi.fastutil.ints.IntArrayList
import java.util.BitSet

/**
 * NOTE: only one attempt of a given scope.
 */
class TraceReader(val slots: IntArray, val objects: Array<Any?>) {
    /** caller may use this to assert that we consumed */
    val usedChildren = BitSet(objects.size)

    /**
     * Key slots already entered. A scope is matched at most once per reader, so a repeated key
     * pairs with the next recorded scope of that key.
     */
    private val visited = BitSet(slots.size)

    /** Scope starts of the enclosing scopes, restored on exit. */
    private val stack = IntArrayList()
    /**
     * [scopeStart, scopeEnd) bounds the current scope's contents, and cur is the next slot to
     * read.
     */
    private var scopeStart = 0
    private var scopeEnd = slots.size
    private var cur = 0
    /**
     * Counter of number of exits a caller has to do before continueing after failed scopes.
     */
    private var nowhereCount = 0

    private inline fun enterScope(p: (Int) -> Boolean) {
        if (nowhereCount > 0) {
            nowhereCount++
            return
        }
        val slots = slots
        val scopeStart = scopeStart
        val scopeEnd = scopeEnd
        val start = cur
        assert(start in scopeStart..scopeEnd) { "$start !in [$scopeStart $scopeEnd)" }
        // Scan 1 [start..end)
        var i = start
        // Searching from cur to the end, then wrapping round to the scope start, finds keys
        // entered in recorded order first but still matches keys entered out of order.
        while (i < scopeEnd) {
            val slot = slots[i]
            if (!visited[i] && p(slot)) {
                // Scope layout: key slot at i, end index at i + 1, contents from i + 2. The
                // parent's start is saved before being overwritten so exitScope can restore it.
                stack.push(scopeStart)
                visited[i] = true
                cur = i + 2
                this.scopeStart = i + 2
                this.scopeEnd = slots[i + 1]
                return
            }
            i = skip(slots, slot, i)
        }
        // Scan 2 [scopeStart..start)
        i = scopeStart
        while (i < start) {
            val slot = slots[i]
            if (!visited[i] && p(slot)) {
                stack.push(scopeStart)
                visited[i] = true
                cur = i + 2
                this.scopeStart = i + 2
                this.scopeEnd = slots[i + 1]
                return
            }
            i = skip(slots, slot, i)
        }
        // No match. id() and child() yield nothing until the same number of exitScope calls brings
        // this back to zero.
        nowhereCount++
    }

    fun enterIntScope(key: Int) {
        val ikey = SlotKind.makeSlot(key, SlotKind.IntScope)
        enterScope { it == ikey }
    }

    /**
     * Throws exception if not at the same level as enter.
     */
    fun exitScope() {
        if (nowhereCount > 0) {
            // A scope that was not found takes the place of an unentered scope recorded at cur, so
            // the reads after it stay in step with the recorded ones.
            if (--nowhereCount == 0 && cur < scopeEnd && SlotKind.kind(slots[cur]) <= SlotKind.KeyScope && !visited[cur]) {
                cur = skip(slots, slots[cur], cur)
            }
            return
        }
        val scopeStart = stack.popInt()
        // The parent's end index sits in the slot just before its contents. A start of 0 means the
        // root, which spans the whole array.
        val scopeEnd = if (scopeStart == 0) slots.size else slots[scopeStart - 1]
        // This is the key slot of the scope being left. Reading resumes from skip on it, not from
        // where reading inside stopped.
        val prevCur = this.scopeStart - 2
        val cur = skip(slots, slots[prevCur], prevCur)
        this.scopeStart = scopeStart
        this.scopeEnd = scopeEnd
        this.cur = cur
    }

    fun enterKeyScope(key: Any) {
        // Inline expansion with a mix of rewrites for this specific case.
        if (nowhereCount > 0) {
            nowhereCount++
            return
        }
        val slots = slots
        val scopeStart = scopeStart
        val scopeEnd = scopeEnd
        val start = cur
        assert(start in scopeStart..scopeEnd) { "$start !in [$scopeStart $scopeEnd)" }
        // Scan 1 [start..end)
        var i = start
        while (i < scopeEnd) {
            val slot = slots[i]
            if (!visited[i] && SlotKind.kind(slot) == SlotKind.KeyScope && objects[SlotKind.value(slot)] == key) {
                stack.push(scopeStart)
                visited[i] = true
                cur = i + 2
                this.scopeStart = i + 2
                this.scopeEnd = slots[i + 1]
                return
            }
            i = skip(slots, slot, i)
        }
        // Scan 2 [scopeStart..start)
        i = scopeStart
        while (i < start) {
            val slot = slots[i]
            if (!visited[i] && SlotKind.kind(slot) == SlotKind.KeyScope && objects[SlotKind.value(slot)] == key) {
                stack.push(scopeStart)
                visited[i] = true
                cur = i + 2
                this.scopeStart = i + 2
                this.scopeEnd = slots[i + 1]
                return
            }
            i = skip(slots, slot, i)
        }
        nowhereCount++
    }

    fun id(): Int {
        if (nowhereCount > 0 || cur >= scopeEnd) return NULL_ID
        val slot = slots[cur]
        // Advances even when the slot is not an id, so a mismatch still consumes a slot.
        cur = skip(slots, slot, cur)
        return if (SlotKind.kind(slot) == SlotKind.Id) {
            SlotKind.value(slot)
        } else {
            NULL_ID
        }
    }

    fun child(): Any? {
        if (nowhereCount > 0 || cur >= scopeEnd) return null
        val slot = slots[cur]
        if (SlotKind.kind(slot) == SlotKind.Child) {
            cur = skip(slots, slot, cur)
            val index = SlotKind.value(slot)
            // Lets the caller see which recorded children were never taken.
            usedChildren[index] = true
            return objects[index]
        }
        return null
    }

}
