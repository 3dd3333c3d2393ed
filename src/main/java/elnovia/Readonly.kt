package elnovia

import fleet.util.openmap.BoundedOpenMap

fun <T> ElnoviaContext.readOnly(f: (ElnoviaContext) -> T): T =
  f(ReadOnlyElnovia(this))

/**
 * With no elnovia state, remember inside f recomputes on every call.
 */
fun <T> withoutElnovia(bindings: BoundedOpenMap<ElnoviaRuntime, Any>, f: (ElnoviaContext) -> T): T =
  f(ReadOnlyElnovia(ReadScope.withBindings(bindings)))

fun ElnoviaContext.isReadOnly(): Boolean =
  bindings.get(ReadonlyElnoviaKey) != null
