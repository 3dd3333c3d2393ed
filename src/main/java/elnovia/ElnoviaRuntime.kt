/*
 * Empty marker type that serves as the scope for keys in elnovia binding maps.
 */
package elnovia

interface ElnoviaRuntime {
}
