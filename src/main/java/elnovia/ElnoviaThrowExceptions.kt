/*
 * Singleton binding key whose value type is the key object itself.
 */
package elnovia

object ElnoviaThrowExceptions : ElnoviaKey<ElnoviaThrowExceptions>
