/*
 * Internal marker key whose presence in bindings is what isReadOnly checks to flag a read-only
 * context.
 */
package elnovia

internal object ReadonlyElnoviaKey : ElnoviaKey<ReadonlyElnoviaKey>
