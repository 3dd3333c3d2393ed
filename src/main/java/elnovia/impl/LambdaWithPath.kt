package elnovia.impl

internal const val PARENT_CHILD = 0 // parent is on the left, child is on the right
internal const val CHILD_PARENT = 1
internal const val EQUAL = 2
internal const val YOUNGER_OLDER = 3 // a is younger than b
internal const val OLDER_YOUNGER = 4

/**
 * Builds the root-first list of each ancestor's order. The first pass counts depth so the array
 * can be sized. Example: root order 0, child order 2, lambda order 1 gives [0, 2, 1].
 */
internal fun resolvePath(lambda: Lambda): LambdaWithPath {
    var depth = 0
    var cur: Lambda? = lambda
    while (cur != null) {
        ++depth
        cur = cur.parent
    }
    val path = IntArray(depth)
    cur = lambda
    for (i in 0 until depth) {
        path[depth - i - 1] = cur!!.order
        cur = cur!!.parent
    }
    return LambdaWithPath(path, lambda)
}

/**
 * Compares lexicographically, and a prefix sorts before any longer path. So [0, 2] < [0, 2, 1] <
 * [0, 3], and a parent always precedes its descendants.
 */
internal fun comparePaths(p1: IntArray, p2: IntArray): Int {
    var i = 0
    while (i < p1.size && i < p2.size) {
        if (p1[i] != p2[i]) {
            return Integer.compare(p1[i], p2[i])
        }
        ++i
    }
    return Integer.compare(p1.size, p2.size)
}

internal fun checkPath(a: LambdaWithPath, b: LambdaWithPath): Int {
    // Identity is checked first, because two distinct lambdas with equal paths reach the error
    // below.
    if (a.lambda === b.lambda) return EQUAL

    val aPath = a.path
    val bPath = b.path
    var i = 0
    while (i < aPath.size && i < bPath.size) {
        val ai = aPath[i]
        val bi = bPath[i]

        if (ai < bi) { // a is older than b

            // OLDER_YOUNGER: b is the younger sibling or its child
            // B
            // A

            // YOUNGER_OLDER: a is the child of the younger sibling or its child
            // A
            // B

            return OLDER_YOUNGER
        }
        if (ai > bi) {
            return YOUNGER_OLDER
        }
        ++i
    }
    // No differing element was found, so the shorter path is a prefix of the longer one.
    if (i == aPath.size) { // a is a parent of b
        // /a
        //   /b
        return PARENT_CHILD
    } else if (i == bPath.size) { // b is a parent of a
        //   /a
        // /b
        return CHILD_PARENT
    } else {
        error("paths are equal but cells are not! ${aPath.contentToString()} ${bPath.contentToString()}")
    }
}

/**
 * A scheduled lambda with its path from the root, as the heap orders it.
 */
internal class LambdaWithPath(val path: IntArray, val lambda: Lambda)
