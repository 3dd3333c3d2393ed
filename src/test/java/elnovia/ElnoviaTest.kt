/*
 * Tests the public elnovia API end to end. Each test builds a Tree, changes state cells from
 * outside, flushes, and checks the log for which lambdas re-ran, in what order, and what their
 * positional memory kept. Tree's queue parks enqueued work, so flush can run that work and then
 * call update, in rounds. taken returns the log and clears it, so an assertion sees only what
 * happened since the previous one. A log that was never cleared also holds the first runs done
 * inside the Tree constructor.
 */
package elnovia

import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import elnovia.impl.Runtime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Empty bindings: as the interceptor test shows, a tree built with these does not throw when its
 * function fails.
 */
val noBindings: BoundedOpenMap<ElnoviaRuntime, Any> = MutableBoundedOpenMap.from(persistentHashMapOf())
/**
 * Binding ElnoviaThrowExceptions makes a failing run throw out of elnovia; Tree uses it by default
 * so that failures surface in tests.
 */
val throwing = noBindings.assoc(ElnoviaThrowExceptions, ElnoviaThrowExceptions)

/** A caller's tree: its queue runs what was enqueued, then updates the tree. Failures throw out. */
class Tree(bindings: BoundedOpenMap<ElnoviaRuntime, Any> = throwing, f: (ElnoviaContext) -> Unit) {
    private val pending = ArrayDeque<() -> Unit>()
    val tree = elnovia(bindings, UpdateQueue { pending.addLast(it) }, f)

    // Runs parked work and then update, in rounds, because update can enqueue more. The check
    // fails with "updates never settle" on the hundredth round, so at most 99 rounds run.
    fun flush() {
        var rounds = 0
        while (pending.isNotEmpty()) {
            check(++rounds < 100) { "updates never settle" }
            // A cell that changes enqueues only the scheduling of its readers; update is what runs
            // them.
            while (pending.isNotEmpty()) pending.removeFirst()()
            tree.update()
        }
    }
}

class ElnoviaTest {
    private val log = mutableListOf<String>()

    private fun taken(): List<String> = log.toList().also { log.clear() }

    @Test
    fun `elnovia runs its function once and returns the tree`() {
        val t = Tree { log += "root" }
        t.flush()
        assertEquals(listOf("root"), taken())
    }

    @Test
    fun `update re-runs only the readers, parents first, and does nothing when nothing is scheduled`() {
        lateinit var a: StateCell<Int>
        lateinit var b: StateCell<Int>
        val t = Tree { ctx ->
            a = ctx.state { 0 }
            b = ctx.state { 0 }
            ctx.lambda { p ->
                log += "P${p.read(a)}"
                p.lambda { c -> log += "C${c.read(b)}" }
            }
            ctx.lambda { log += "Q" }
        }
        // Drops the first run's P0, C0 and Q.
        taken()
        b.set(1)
        t.flush()
        // Only C read b, so neither P nor Q re-runs.
        assertEquals(listOf("C1"), taken())
        b.update { it + 1 }
        a.set(1)
        t.flush()
        // P re-runs because of a and rebuilds C. b had scheduled C as well, yet C runs only once,
        // and after its parent.
        assertEquals(listOf("P1", "C2"), taken())
        t.tree.update()
        // With nothing scheduled, a bare update runs no lambda.
        assertEquals(emptyList(), taken())
    }

    @Test
    fun `what a re-run no longer reaches is destroyed once, and destroy takes the rest`() {
        lateinit var show: StateCell<Boolean>
        val t = Tree { ctx ->
            show = ctx.state { true }
            ctx.lambda { c ->
                c.onDestroy { log += "kept" }
                if (c.read(show)) {
                    c.scope("s") { it.onDestroy { log += "scope" } }
                    c.lambda { it.onDestroy { log += "lambda" } }
                    c.cell { onDestroy { log += "cell" } }
                }
            }
        }
        show.set(false)
        t.flush()
        // The re-run no longer reaches the scope, the child lambda or the cell, so each is
        // destroyed, in call order. kept is registered again at the same position and stays.
        assertEquals(listOf("scope", "lambda", "cell"), taken())
        show.set(true)
        t.flush()
        show.set(false)
        t.flush()
        // Shown again and then hidden again, each one is recreated and destroyed just once more.
        assertEquals(listOf("scope", "lambda", "cell"), taken())
        t.tree.destroy()
        // Destroying the tree takes only what is still alive.
        assertEquals(listOf("kept"), taken())
    }

    @Test
    fun `positional memory keeps values per call position`() {
        lateinit var tick: StateCell<Int>
        val seen = mutableListOf<List<Any?>>()
        val late = mutableListOf<Int>()
        val t = Tree { ctx ->
            tick = ctx.state { 0 }
            ctx.lambda { c ->
                val n = c.read(tick)
                val storage = c.storage<String>()
                if (n == 0) storage.value = "stored"
                // Indices: 0 remember, 1 storage value, 2 the first box, 3 a second box's value, 4
                // ID, 5 positionalId, 6 rememberWithDeps.
                seen += listOf(
                    c.remember { Any() }, storage.value, c.box(n), c.box(n).value, c.ID(), c.positionalId(),
                    c.rememberWithDeps(n / 2) { Any() },
                )
                // A remember call inside a remember block is rejected with
                // IllegalArgumentException.
                assertFailsWith<IllegalArgumentException> { c.remember { c.remember { 1 } } }
                if (n > 0) late += c.ID()
            }
        }
        tick.set(1)
        t.flush()
        tick.set(2)
        t.flush()
        val (first, second, third) = seen
        assertSame(first[0], third[0])
        assertEquals("stored", third[1])
        // Both runs get the same Box object, and the latest run set its value to 2.
        assertSame(first[2], third[2])
        assertEquals(2, third[3])
        assertEquals(first.subList(4, 6), third.subList(4, 6))
        assertNotEquals(first[4], first[5])
        // rememberWithDeps keys on n / 2. Runs with n of 0 and 1 both give 0, so the object is
        // kept; n of 2 gives 1, so a new object is made.
        assertSame(first[6], second[6])
        assertNotSame(second[6], third[6])
        // ID stays the same across re-runs.
        assertEquals(late[0], late[1])
    }

    @Test
    fun `keyed scopes follow their keys when reordered`() {
        lateinit var keys: StateCell<List<Any>>
        val objects = mutableListOf<Map<Any, Any>>()
        val t = Tree { ctx ->
            keys = ctx.state { listOf<Any>("a", 1, ID(7), 5L) }
            ctx.lambda { c ->
                val byKey = mutableMapOf<Any, Any>()
                for (key in c.read(keys)) {
                    val make = { scope: ElnoviaContext ->
                        scope.onDestroy { log += "destroyed $key" }
                        byKey[key] = scope.remember { Any() }
                    }
                    // Branching on the key's type sends each key through its own scope overload,
                    // so Int, ID, Long and other keys are all exercised.
                    when (key) {
                        is Int -> c.scope(key, make)
                        is ID -> c.scope(key, make)
                        is Long -> c.scope(key, make)
                        else -> c.scope(key, make)
                    }
                }
                // A scope opened by hand with key 9 keeps its memory like a keyed scope and must
                // be closed with exitScope.
                Runtime.enterScope(c, 9)
                byKey[9] = c.remember { Any() }
                Runtime.exitScope(c)
                objects += byKey
            }
        }
        keys.set(listOf(5L, ID(7), 1, "a"))
        t.flush()
        keys.set(listOf("b", ID(7)))
        t.flush()
        val (first, reordered, changed) = objects
        // After the reorder, each key still has the same remembered object, so the two maps are
        // equal.
        assertEquals(first, reordered)
        assertSame(first[ID(7)], changed[ID(7)])
        assertSame(first[9], changed[9])
        // The dropped keys a, 1 and 5L are each destroyed; the log is compared as a set, which
        // leaves their order open.
        assertEquals(setOf("destroyed a", "destroyed 1", "destroyed 5"), taken().toSet())
        assertTrue("b" in changed && "b" !in first)
    }

    @Test
    fun `state variants`() {
        lateinit var input: StateCell<Int>
        lateinit var byInputs: StateCell<String>
        lateinit var fresh: StateCell<Int>
        lateinit var through: StateCell<Int>
        var stored = 10
        val t = Tree { ctx ->
            input = ctx.state { 0 }
            ctx.lambda { c ->
                val n = c.read(input)
                // State with inputs is initialised again when its inputs change.
                byInputs = c.state(arrayOf(n)) { "init $n" }
                fresh = c.stateCell { n }
                // State built from a getter and an updater: reads and writes go straight to
                // stored.
                through = c.state({ stored }, { f -> stored = f(stored) })
            }
        }
        byInputs.set("changed")
        // set takes effect at once, without a flush, as readNonReactive shows.
        assertEquals("changed", byInputs.readNonReactive())
        through.update { it + 1 }
        assertEquals(11, through.readNonReactive())
        val before = fresh
        input.set(1)
        t.flush()
        // input went from 0 to 1, so byInputs was initialised again and the earlier set is gone.
        assertEquals("init 1", byInputs.readNonReactive())
        // After the re-run, fresh is a different cell, and it starts at the new n.
        assertNotSame(before, fresh)
        assertEquals(1, fresh.readNonReactive())
    }

    @Test
    fun `computed cells recompute, wake readers only on a new result, and carry failures`() {
        lateinit var n: StateCell<Int>
        lateinit var inner: StateCell<Cell<Int>>
        lateinit var failing: Cell<Int>
        val t = Tree { ctx ->
            n = ctx.state { 1 }
            val parity = ctx.cell { read(n) % 2 }
            val active = ctx.activeCell { read(n) * 10 }
            failing = ctx.cell { if (read(n) > 2) error("too big") else read(n) }
            inner = ctx.state<Cell<Int>> { Cell.Constant(7) }
            ctx.lambda { c -> log += "parity ${c.read(parity)}" }
            ctx.lambda { c -> log += "memo ${c.memo { read(n) + 1 }} active ${c.read(active)}" }
            ctx.lambda { c -> log += "flat ${c.read(inner.flatten())} ${inner.flatten().readNonReactive()}" }
        }
        // The log still holds the first runs from construction.
        assertEquals(listOf("parity 1", "memo 2 active 10", "flat 7 7"), taken())
        n.set(3)
        t.flush()
        // Moving n from 1 to 3 leaves parity at 1, so its reader is not woken; only the
        // memo-and-active reader re-runs, with 4 and 30.
        assertEquals(listOf("memo 4 active 30"), taken())
        // With n at 3 the computation of failing throws, and reading the cell rethrows that error.
        assertEquals("too big", assertFailsWith<IllegalStateException> { failing.readNonReactive() }.message)
        inner.set(Cell.Constant(8))
        t.flush()
        // Only the flatten reader follows inner to its new cell.
        assertEquals(listOf("flat 8 8"), taken())
    }

    @Test
    fun `output cells set from outside wake their readers`() {
        lateinit var out: OutputCell<String>
        val t = Tree { ctx ->
            out = ctx.outputCell()
            ctx.lambda { c -> log += runCatching { c.read(out) }.toString() }
        }
        out.setValue("hello")
        t.flush()
        out.poison(IllegalStateException("gone"))
        t.flush()
        // An output cell starts as Success(null), matching CellImpl's initial result; setValue and
        // poison each wake the reader.
        assertEquals(listOf("Success(null)", "Success(hello)", "Failure(java.lang.IllegalStateException: gone)"), taken())
    }

    @Test
    fun `lenses read a part and write it back into the whole`() {
        lateinit var whole: StateCell<Pair<String, Int?>>
        lateinit var first: StateCell<String>
        val t = Tree { ctx ->
            whole = ctx.state { "a" to null }
            first = ctx.lens(whole, { it.first }, { w, part -> w.copy(first = part) })
            val second = whole.lensNoRemember({ it.second }, { w, part -> w.copy(second = part) })
            ctx.lambda { c -> log += "${c.read(first)} ${c.read(second.notNull { 0 })}" }
            // notNull supplies 0 for the null second, so this update writes 5 into whole. The
            // lambda above has already run and logged a 0.
            second.notNull { 0 }.update { it!! + 5 }
        }
        first.update { it + "b" }
        t.flush()
        // This write and first's write are flushed together, so the reader re-runs only once.
        assertEquals(listOf("a 0", "ab 5"), taken())
        assertEquals("ab" to 5, whole.readNonReactive())
    }

    @Test
    fun `listener gets each later change, not the first run`() {
        lateinit var n: StateCell<Int>
        val t = Tree { ctx ->
            n = ctx.state { 0 }
            ctx.listener(n) { log += "changed to $it" }
        }
        n.set(1)
        t.flush()
        n.set(2)
        t.flush()
        // The initial 0 is not reported; each later set is.
        assertEquals(listOf("changed to 1", "changed to 2"), taken())
    }

    @Test
    fun `sideEffect runs first and on new inputs, never read-only`() {
        lateinit var n: StateCell<Int>
        lateinit var other: StateCell<Int>
        val t = Tree { ctx ->
            n = ctx.state { 0 }
            other = ctx.state { 0 }
            ctx.lambda { c ->
                val input = c.read(n)
                c.read(other)
                c.sideEffect(arrayOf(input)) { log += "effect $input" }
                c.readOnly { it.sideEffect(arrayOf(input)) { log += "read-only effect" } }
            }
        }
        other.set(1)
        t.flush()
        n.set(1)
        t.flush()
        // Changing other re-runs the lambda, but the effect's input is unchanged, so the effect is
        // skipped; the read-only effect never runs.
        assertEquals(listOf("effect 0", "effect 1"), taken())
    }

    @Test
    fun `an anchor and an updater re-run their lambda from outside`() {
        val anchor = Anchor()
        lateinit var updater: () -> Unit
        val t = Tree { ctx ->
            ctx.lambda { c ->
                log += "anchored"
                with(anchor) { c.install() }
            }
            ctx.lambda { c ->
                log += "updated"
                updater = c.updater()
            }
        }
        taken()
        anchor.schedule()
        t.flush()
        // anchor.schedule re-runs only the lambda that installed the anchor.
        assertEquals(listOf("anchored"), taken())
        updater()
        t.flush()
        // Calling the updater re-runs only the lambda that created it.
        assertEquals(listOf("updated"), taken())
    }

    @Test
    fun `read-only and stateless use runs directly and remembers nothing`() {
        val key = object : ElnoviaKey<String> {}
        val bindings = noBindings.assoc(key, "bound")
        val results = withoutElnovia(bindings) { ctx ->
            listOf(ctx.isReadOnly(), ctx.bindings[key], ctx.remember { Any() } === ctx.remember { Any() },
                   ctx.state { 3 }, ctx.read(ctx.cell { 4 }), ctx.read(StateCell.Constant(5)))
        }
        // Without a tree, remember makes a new object on each call and state gives a constant
        // cell; cells compute when read and bindings pass through.
        assertEquals(listOf(true, "bound", false, StateCell.Constant(3), 4, 5), results)
        assertEquals("bound", with(ReadScope.withBindings(bindings)) { bindings[key] + read(Cell.Constant("")) })
        Tree { ctx ->
            log += "${ctx.isReadOnly()} ${ctx.readOnly { it.isReadOnly() }}"
        }
        assertEquals(listOf("false true"), taken())
    }

    @Test
    fun `catching turns a failure into a result and keeps the memory of what follows`() {
        lateinit var tick: StateCell<Int>
        val kept = mutableListOf<Any>()
        val t = Tree { ctx ->
            tick = ctx.state { 0 }
            ctx.lambda { c ->
                c.read(tick)
                val result = c.catching { c.scope("k") { it.scope(1) { error("boom") } } }
                log += result.exceptionOrNull()?.message.toString()
                kept += c.remember { Any() }
            }
        }
        tick.set(1)
        t.flush()
        // The failure is caught on both runs, and the remember after it keeps its object, so
        // memory positions after a caught failure still line up.
        assertEquals(listOf("boom", "boom"), taken())
        assertSame(kept[0], kept[1])
    }

    @Test
    fun `bindings reach lambdas, interceptors wrap runs and changes, exceptions can be thrown out`() {
        val key = object : ElnoviaKey<String> {}
        val lambdas = object : LambdaInterceptor {
            override fun <T> ElnoviaContext.execute(id: ID, f: ElnoviaContext.() -> T, invalidate: () -> Unit): T {
                log += "run"
                return f()
            }

            override fun destroy(id: ID, f: () -> Unit) {
                log += "destroy"
                f()
            }
        }
        val callbacks = object : CallbackInterceptor {
            override fun <T> execute(f: () -> T): T = f().also { log += "callback" }
        }
        lateinit var n: StateCell<Int>
        val t = Tree(throwing.assoc(CallbackInterceptor, callbacks)) { ctx ->
            n = ctx.state { 0 }
            // The outer lambda binds key and the lambda interceptor; the inner lambda binds only
            // key.
            ctx.lambda(noBindings.assoc(key, "outer").assoc(LambdaInterceptor, lambdas)) { c ->
                c.lambda(noBindings.assoc(key, "inner")) { inner ->
                    log += "${inner.read(n)} ${inner.bindings[key]} ${inner.mergeBindings(null)[key]}"
                }
            }
        }
        n.set(1)
        t.flush()
        t.tree.destroy()
        // The inner lambda inherits the interceptor, so both runs log run, and its own key wins in
        // both bindings and mergeBindings(null). The set passes through the callback interceptor,
        // which logs after it. Only the inner lambda re-runs, and destroy logs for both lambdas.
        assertEquals(listOf("run", "run", "0 inner inner", "callback", "run", "1 inner inner", "destroy", "destroy"), taken())
        // With ElnoviaThrowExceptions bound, a failure in the root function is thrown out of the
        // Tree constructor.
        val thrown = assertFailsWith<IllegalStateException> {
            Tree { error("out") }
        }
        assertEquals("out", thrown.message)
        // Without that binding, the same failure does not throw.
        Tree(noBindings) { error("only logged") }
    }

    @Test
    fun `alwaysDirty lambdas re-run on every update that has work, and only then`() {
        lateinit var n: StateCell<Int>
        lateinit var shown: StateCell<Boolean>
        val t = Tree { ctx ->
            n = ctx.state { 0 }
            shown = ctx.state { true }
            ctx.lambda(alwaysDirty = true) { log += "dirty" }
            ctx.lambda { c -> if (c.read(shown)) c.lambda { it.read(n) } }
        }
        // Nothing is scheduled, so the alwaysDirty lambda does not run here.
        t.tree.update()
        n.set(1)
        t.flush()
        shown.set(false)
        t.flush()
        // the destroyed reader of n no longer wakes anything
        n.set(2)
        t.flush()
        // One dirty comes from construction and one from each of the two flushes that had work;
        // the last flush adds none.
        assertEquals(listOf("dirty", "dirty", "dirty"), taken())
    }

    @Test
    fun `a closure of equal inputs is skipped when its parent re-runs`() {
        lateinit var n: StateCell<Int>
        val t = Tree { ctx ->
            n = ctx.state { 0 }
            ctx.lambda { c ->
                val input = c.read(n) / 2
                @Suppress("UNCHECKED_CAST")
                c.lambda(f = Runtime.closure(arrayOf(input)) { _: ElnoviaContext -> log += "closure $input" }
                    as (ElnoviaContext) -> Unit)
            }
        }
        n.set(1)
        t.flush()
        n.set(2)
        t.flush()
        // n at 1 gives input 0 again, so the parent re-runs but the equal closure is skipped.
        assertEquals(listOf("closure 0", "closure 1"), taken())
    }

    @Test
    fun `value helpers`() {
        val list = mutableListOf(1)
        assertEquals(ArrayValue(arrayOf<Any>(1, "a")), ArrayValue(arrayOf<Any>(1, "a")))
        assertEquals(ArrayValue(arrayOf(1)).hashCode(), ArrayValue(arrayOf(1)).hashCode())
        assertEquals(byReference(list), byReference(list))
        assertNotEquals(byReference(list), byReference(mutableListOf(1)))
        // WILDCARD is not equal even to itself.
        assertNotEquals(WILDCARD, WILDCARD)
        lateinit var s: StateCell<Any>
        val t = Tree { ctx ->
            s = ctx.state<Any> { ArrayValue(arrayOf(1)) }
            ctx.lambda { c -> log += c.read(s).toString().take(5) }
        }
        s.set(ArrayValue(arrayOf(1)))
        t.flush()
        s.set(byReference(list))
        t.flush()
        s.set(byReference(list))
        t.flush()
        s.set(WILDCARD)
        t.flush()
        // CellImpl compares the old and new results by equality. The equal ArrayValue and the
        // repeated byReference wake nothing, while WILDCARD differs from the earlier value. That
        // leaves three runs: construction, the first byReference, and WILDCARD.
        assertEquals(listOf("elnov", "elnov", "java."), taken())
    }
}
