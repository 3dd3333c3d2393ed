/*
 * Defines the scope through which cells are read, and which carries a bindings map. The companion
 * is a default scope with empty bindings, and withBindings builds a scope over a given map. Both
 * route their reads through readInScope, which calls the scope's read with the cell as receiver.
 */
package elnovia

import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.MutableBoundedOpenMap
import fleet.util.openmap.merge
import kotlinx.collections.immutable.persistentHashMapOf

interface ReadScope : ClosureContext {
  val bindings: BoundedOpenMap<ElnoviaRuntime, Any>

  fun <T> Cell<T>.read(): T

  companion object : ReadScope {
    override val bindings: BoundedOpenMap<ElnoviaRuntime, Any> = MutableBoundedOpenMap.from(persistentHashMapOf())

    override fun <T> Cell<T>.read(): T = readInScope(this@Companion, this)

    fun withBindings(bindings: BoundedOpenMap<ElnoviaRuntime, Any>): ReadScope {
      return object : ReadScope {
        // inside the extension below `this` is the cell, so the scope is reached through this property
        val self get() = this

        override val bindings: BoundedOpenMap<ElnoviaRuntime, Any> = bindings

        override fun <T> Cell<T>.read(): T = readInScope(self, this)
      }
    }
  }
}

/**
 * When the extra map is null or empty, merging is skipped and this scope's bindings come back
 * unchanged; otherwise both maps are combined with merge.
 */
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
