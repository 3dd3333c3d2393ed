package elnovia.impl

import fleet.util.openmap.BoundedOpenMap
import elnovia.Destroyable
import elnovia.ElnoviaContext
import elnovia.ElnoviaRuntime
import elnovia.ID
import elnovia.LambdaInterceptor

/**
 * One node of the tree: the function it runs, what its last run recorded and which cells it read.
 */
internal class Lambda(
    val id: ID,
    val alwaysDirty: Boolean,
    val parent: Lambda?,
    val elnoviaState: ElnoviaState,
    val lambdaInterceptor: LambdaInterceptor,
) : Destroyable {
    /** Position among the parent's children, the last step of the path. */
    var order = 0
    var scheduleEpoch = -1
    /** -1 until the first run. */
    var validationEpoch = -1
    var destroyed = false
    lateinit var f: (ElnoviaContext) -> Unit
    lateinit var bindings: BoundedOpenMap<ElnoviaRuntime, Any>
    var trace: Trace? = null
    var deps: HashSet<CellImpl<*>>? = null

    override fun destroy() {
        lambdaInterceptor.destroy(id) {
            destroyed = true
            elnoviaState.alwaysDirtySet.remove(this)
            deps?.forEach { it.removeDependant(this) }
            trace?.let { trace ->
                trace.destroyables.forEach { (trace.objects[it] as Destroyable).destroy() }
            }
        }
    }
}
