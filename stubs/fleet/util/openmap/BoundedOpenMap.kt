// Stand-in for fleet.util.openmap, which no registry serves: a typed map of bindings over a
// persistent map, with only the members that this project calls.
package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap

/** A key whose bound value has type T, usable in maps bounded by Domain. */
interface Key<T, Domain>

/** An immutable map from keys to values; equal when the bindings are equal. */
data class BoundedOpenMap<Domain, V : Any>(private val map: PersistentMap<Key<*, Domain>, V>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : V> get(key: Key<T, Domain>): T? = map[key] as T?

    fun <T : V> assoc(key: Key<T, Domain>, value: T): BoundedOpenMap<Domain, V> = BoundedOpenMap(map.put(key, value))

    fun isEmpty(): Boolean = map.isEmpty()

    internal fun putAll(other: BoundedOpenMap<Domain, V>) = BoundedOpenMap(map.putAll(other.map))
}

object MutableBoundedOpenMap {
    fun <Domain, V : Any> from(map: PersistentMap<Key<*, Domain>, V>): BoundedOpenMap<Domain, V> = BoundedOpenMap(map)
}

/** One map with the bindings of both; b wins on a key that both bind. */
fun <Domain, V : Any> merge(a: BoundedOpenMap<Domain, V>, b: BoundedOpenMap<Domain, V>): BoundedOpenMap<Domain, V> = a.putAll(b)
