/*
 * Typed key into elnovia binding maps, scoped to the elnovia runtime type.
 */
package elnovia

import fleet.util.openmap.Key

interface ElnoviaKey<T> : Key<T, ElnoviaRuntime>
