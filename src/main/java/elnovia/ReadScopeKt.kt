package elnovia

import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.merge

fun ReadScope.mergeBindings(bindings: BoundedOpenMap<ElnoviaRuntime, Any>?): BoundedOpenMap<ElnoviaRuntime, Any> =
  if (bindings != null && !bindings.isEmpty()) {
    merge(this.bindings, bindings)
  }
  else {
    this.bindings
  }

fun <T> readInScope(readScope: ReadScope, cell: Cell<T>): T =
  with(cell) { readScope.read() }

fun <T> ReadScope.read(cell: Cell<T>): T = cell.read()
