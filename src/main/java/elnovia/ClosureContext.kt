/*
 * Marker interface; its companion is the context lens passes to extract during update.
 */
package elnovia

interface ClosureContext {
    companion object : ClosureContext
}
