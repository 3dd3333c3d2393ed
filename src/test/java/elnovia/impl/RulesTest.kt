/*
 * Tests internal pieces directly: a trace recorded by TraceWriter and read back through its
 * reader, the path comparison that orders lambdas, and, through Tree, how scheduling, closures,
 * poisoned cells and failures inside scopes combine. log collects which lambdas ran and what they
 * read.
 */
package elnovia.impl

import elnovia.ElnoviaContext
import elnovia.LambdaInterceptor
import elnovia.StateCell
import elnovia.Tree
import elnovia.ID
import elnovia.UpdateQueue
import elnovia.cell
import elnovia.lambda
import elnovia.noBindings
import elnovia.read
import elnovia.remember
import elnovia.scope
import elnovia.set
import elnovia.catching
import elnovia.state
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RulesTest {
    private val log = mutableListOf<String>()

    @Test
    fun `the reader finds scopes out of order, misses unknown keys and stops at the end of a scope`() {
        val writer = TraceWriter(8)
        writer.child("a")
        writer.enterKeyScope("k")
        writer.child("b")
        writer.exitScope()
        writer.child("c")
        writer.enterIntScope(1)
        writer.id(5)
        writer.exitScope()
        // The trace holds a, key scope k with b inside, c, and int scope 1 with id 5 inside.
        val reader = writer.close().reader()

        assertEquals("a", reader.child())
        // Scope 1 is entered ahead of k, so the reader finds a scope by its key, not by its place.
        reader.enterIntScope(1)
        // Once a scope's entries are used up, id gives -1 and child gives null.
        assertEquals(listOf(5, -1), listOf(reader.id(), reader.id()))
        reader.exitScope()
        // Scope 1 is the last entry, so after leaving it no child follows; after leaving k below,
        // reading resumes at c.
        assertNull(reader.child())
        reader.enterKeyScope("k")
        assertEquals(listOf("b", null), listOf(reader.child(), reader.child()))
        reader.exitScope()
        for (key in listOf("k", "missing")) {
            reader.enterKeyScope(key)
            reader.enterIntScope(1)
            // There is no scope 1 inside k or inside an unknown key, so the reads give null and
            // -1.
            assertEquals(listOf(null, -1), listOf(reader.child(), reader.id()))
            reader.exitScope()
            reader.exitScope()
        }
        assertEquals("c", reader.child())
        // objects: a, the key k, b, c
        assertEquals(listOf(true, false, true, true), (0..3).map { reader.usedChildren[it] })
    }

    @Test
    fun `writer balance closes open scopes into a trace that reads back`() {
        val writer = TraceWriter(8)
        writer.enterKeyScope("outer")
        writer.enterIntScope(2)
        writer.child("inner")
        // balance(0) closes both open scopes, so after is written at the top level.
        writer.balance(0)
        writer.child("after")
        val reader = writer.close().reader()
        reader.enterKeyScope("outer")
        reader.enterIntScope(2)
        assertEquals("inner", reader.child())
        reader.exitScope()
        reader.exitScope()
        assertEquals("after", reader.child())
    }

    @Test
    fun `paths order parents before children and older before younger`() {
        // A prefix sorts first; otherwise the first step that differs decides.
        assertTrue(comparePaths(intArrayOf(0, 2), intArrayOf(0, 2, 1)) < 0)
        assertTrue(comparePaths(intArrayOf(0, 2, 1), intArrayOf(0, 3)) < 0)
        assertEquals(0, comparePaths(intArrayOf(0, 1), intArrayOf(0, 1)))

        val state = ElnoviaState(UpdateQueue.noop)
        fun lambda() = Lambda(ID.nextId(), false, null, state, LambdaInterceptor)
        val (a, b) = listOf(lambda(), lambda())
        fun check(p: IntArray, q: IntArray) = checkPath(LambdaWithPath(p, a), LambdaWithPath(q, b))
        // The same lambda counts as EQUAL whatever its paths.
        assertEquals(EQUAL, checkPath(LambdaWithPath(intArrayOf(0), a), LambdaWithPath(intArrayOf(1), a)))
        assertEquals(PARENT_CHILD, check(intArrayOf(0), intArrayOf(0, 1)))
        assertEquals(CHILD_PARENT, check(intArrayOf(0, 1), intArrayOf(0)))
        // The paths first differ at 1 versus 2, so the first lambda is older even though it is
        // deeper.
        assertEquals(OLDER_YOUNGER, check(intArrayOf(0, 1, 5), intArrayOf(0, 2)))
        assertEquals(YOUNGER_OLDER, check(intArrayOf(0, 2), intArrayOf(0, 1, 5)))
    }

    @Test
    fun `a re-run parent skips an unchanged child but runs its scheduled descendant and younger sibling once`() {
        lateinit var cells: List<StateCell<Int>>
        // Each child is a closure over its name alone, so a re-running parent finds it equal and
        // skips it.
        fun ElnoviaContext.child(name: String, cell: StateCell<Int>, body: (ElnoviaContext) -> Unit = {}) {
            @Suppress("UNCHECKED_CAST")
            lambda(f = Runtime.closure(arrayOf(name)) { c: ElnoviaContext ->
                log += "$name ${c.read(cell)}"
                body(c)
            } as (ElnoviaContext) -> Unit)
        }
        val t = Tree { ctx ->
            cells = (0..3).map { ctx.state { 0 } }
            ctx.lambda { p ->
                log += "parent ${p.read(cells[0])}"
                p.child("older", cells[1]) { it.child("grandchild", cells[2]) }
                p.child("younger", cells[3])
            }
        }
        log.clear()
        listOf(0, 2, 3).forEach { cells[it].set(1) }
        t.flush()
        // older is skipped when the parent re-runs. grandchild and younger were scheduled on their
        // own, so each runs once, in path order.
        assertEquals(listOf("parent 1", "grandchild 1", "younger 1"), log)
    }

    @Test
    fun `a poisoned cell throws to its readers until a value heals it`() {
        lateinit var n: StateCell<Int>
        val t = Tree { ctx ->
            n = ctx.state { 0 }
            val checked = ctx.cell { require(read(n) >= 0) { "negative" }; read(n) }
            ctx.lambda { c -> log += c.catching { c.read(checked) }.toString() }
        }
        n.set(-1)
        t.flush()
        n.set(-2)
        // poison wakes readers without comparing, so a second failure re-runs the reader and logs
        // again.
        t.flush()
        n.set(3)
        t.flush()
        assertEquals(listOf("Success(0)", "Failure(java.lang.IllegalArgumentException: negative)",
                            "Failure(java.lang.IllegalArgumentException: negative)", "Success(3)"), log)
    }

    @Test
    fun `a lambda that fails inside scopes keeps what it remembered before the failure`() {
        lateinit var fail: StateCell<Boolean>
        val kept = mutableListOf<Any>()
        // With noBindings the failing run does not throw out of flush.
        val t = Tree(noBindings) { ctx ->
            fail = ctx.state { false }
            ctx.lambda { c ->
                kept += c.remember { Any() }
                val failing = c.read(fail)
                c.scope("k") { if (failing) error("boom") }
            }
        }
        fail.set(true)
        t.flush()
        fail.set(false)
        t.flush()
        assertEquals(3, kept.size)
        // The object remembered before the failing scope survives the failed run.
        assertSame(kept[0], kept[2])
    }
}
