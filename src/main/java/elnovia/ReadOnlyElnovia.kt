/*
 * Read-only context that delegates reads to the given scope and adds the read-only key to its
 * bindings.
 */
package elnovia

import fleet.util.openmap.BoundedOpenMap

class ReadOnlyElnovia(readScope: ReadScope) : ElnoviaContext(null), ReadScope by readScope {
  override val bindings: BoundedOpenMap<ElnoviaRuntime, Any> = readScope.bindings.assoc(ReadonlyElnoviaKey, ReadonlyElnoviaKey)
}
