/*
 * Packs a kind into the low two bits and a value into the bits above. For example, makeSlot(5,
 * Child) gives 22.
 */
package elnovia.impl

internal object SlotKind {
    const val IntScope = 0
    const val KeyScope = 1
    const val Child = 2
    const val Id = 3

    @JvmStatic
    fun makeSlot(x: Int, kind: Int): Int {
        return kind or (x shl 2)
    }

    @JvmStatic
    fun kind(slot: Int): Int {
        return slot and 3
    }
    
    @JvmStatic
    fun value(slot: Int): Int {
        return slot shr 2
    }
}
