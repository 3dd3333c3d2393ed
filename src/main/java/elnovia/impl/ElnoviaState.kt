package elnovia.impl

import java.util.PriorityQueue

import elnovia.UpdateQueue

internal class ElnoviaState(val updateQueue: UpdateQueue) {
    /**
     * Smallest path is polled first: parents come before children, and lower order before higher.
     */
    internal val heap = PriorityQueue<LambdaWithPath>(Comparator { o1, o2 ->
        comparePaths(o1.path, o2.path)
    })
    internal var epoch = 0
    internal val alwaysDirtySet = HashSet<Lambda>()
    internal var _mutation: Mutation? = null

    var scopesProtected = false
}
