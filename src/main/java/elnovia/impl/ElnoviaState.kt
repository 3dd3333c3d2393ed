/*
 * Runs a tree of lambdas incrementally. Each run records a trace of stored objects, ids and
 * scopes, and the next run reads that trace back in the same order. Reading a cell makes the
 * running lambda one of that cell's dependants. A scheduled lambda goes onto a heap ordered by its
 * tree path, at most once per epoch. Each update re-runs from the root: a lambda either runs again
 * or is skipped, and a skipped lambda drains the queued lambdas beneath it. After a run, children
 * that were not visited again are destroyed, cells no longer read are unlinked, and the epoch
 * advances.
 */
package elnovia.impl

import java.util.PriorityQueue

import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.MutableBoundedOpenMap

import kotlinx.collections.immutable.persistentHashMapOf

import elnovia.Cell
import elnovia.Destroyable
import elnovia.ID
import elnovia.CallbackInterceptor
import elnovia.LambdaInterceptor
import elnovia.Elnovia
import elnovia.ElnoviaContext
import elnovia.ElnoviaRuntime
import elnovia.ElnoviaThrowExceptions
import elnovia.ReadScope
import elnovia.UpdateQueue
import elnovia.mergeBindings
import elnovia.protectingScopes
import elnovia.readInScope
import elnovia.remember
import elnovia.withoutElnovia

class ElnoviaState(val updateQueue: UpdateQueue) {
    /**
     * Pending lambdas ordered by comparePaths, so a parent comes before its children and an older
     * sibling's branch comes before a younger one's.
     */
    internal val heap = PriorityQueue<LambdaWithPath>(Comparator { o1, o2 ->
        comparePaths(o1.path, o2.path)
    })
    /**
     * A lambda whose validationEpoch equals this is up to date. A scheduleEpoch equal to it means
     * the lambda is already queued or has already run in this pass.
     */
    internal var epoch = 0
    /**
     * Lambdas created with alwaysDirty. Update schedules each of them before it re-runs the root.
     */
    internal val alwaysDirtySet = HashSet<Lambda>()
    /**
     * The mutation of the lambda now running. It is saved and restored around nested runs, and
     * while it is null the mutation getter throws.
     */
    internal var _mutation: Mutation? = null

    /**
     * True inside protectingScopes. Scope enter and exit then do nothing, and any store or load
     * throws.
     */
    var scopesProtected = false
}

/**
 * The returned callback defers scheduling to the update queue instead of touching the heap at
 * once.
 */
internal fun Lambda.updater(): () -> Unit = {
  elnoviaState.updateQueue.enqueue { schedule() }
}

private inline fun IntArray.myForEach(f: (Int) -> Unit) {
  val a = this
  val l = a.size
  for (i in 0 until l) {
    f(a[i])
  }
}

/**
 * scheduleEpoch acts as a once-per-epoch guard, so repeated schedules in one epoch add only one
 * heap entry.
 */
internal fun Lambda.schedule() {
  if (scheduleEpoch != elnoviaState.epoch) {
    elnoviaState.heap.add(resolvePath(this))
    scheduleEpoch = elnoviaState.epoch
  }
}

/**
 * Does nothing if the lambda is already valid this epoch. It skips when all of these hold: the
 * lambda is not always dirty, it has run before (validationEpoch -1 means never), it was not
 * scheduled this epoch, and both f and bindings equal the stored ones. Otherwise it stores the new
 * f and bindings and runs again.
 */
internal fun Lambda.executeOrSkip(
  elnoviaContext: ElnoviaContext,
  bindings: BoundedOpenMap<ElnoviaRuntime, Any>,
  f: (ElnoviaContext) -> Unit,
) {
  val lambda = this

  if (validationEpoch != elnoviaState.epoch) {
    // skipping if the function and bindings are the same
    if (!alwaysDirty &&
      validationEpoch != -1 &&
      (scheduleEpoch != elnoviaState.epoch && this.f == f && this.bindings == bindings)
    ) {
      // the lambda itself was not scheduled in the current epoch, check its children
      elnoviaState.skip(elnoviaContext, lambda)
    }
    else {
      this.bindings = bindings
      this.f = f
      elnoviaState.executeLambda(elnoviaContext, lambda)
    }
  }

  // executeLambda has restored the parent's mutation by now. The parent's current children count
  // becomes this lambda's order, which resolvePath uses as its path entry.
  elnoviaState._mutation?.apply {
    lambda.order = traceWriter.childrenCount()
  }

}

/**
 * Without elnovia state the body runs once, directly. Otherwise a Lambda is created inside
 * remember, with the running lambda as its parent, and is then run or skipped.
 */
fun ElnoviaContext.lambdaImpl(
  bindings: BoundedOpenMap<ElnoviaRuntime, Any>? = null,
  alwaysDirty: Boolean = false,
  f: ElnoviaContext.() -> Unit,
) {
  val mergedBindings = mergeBindings(bindings)
  val elnoviaState = this.elnoviaState

  if (elnoviaState == null) {
    withoutElnovia(mergedBindings, f)
  }
  else {
    val lambda = remember {
      Lambda(
        ID.nextId(),
        alwaysDirty,
        elnoviaState.mutation.currentLambda,
        elnoviaState,
        mergedBindings[LambdaInterceptor] ?: LambdaInterceptor,
      ).also {
        if (alwaysDirty) {
          elnoviaState.alwaysDirtySet.add(it)
        }
      }
    }
    lambda.executeOrSkip(this, mergedBindings, f)
  }
}

/**
 * Works like lambdaImpl, except the body's result is written into a CellImpl paired with the
 * lambda, and that cell is returned. Without state, a constant cell holds one direct result.
 */
fun <T> ElnoviaContext.lambdaCell(
  bindings: BoundedOpenMap<ElnoviaRuntime, Any>? = null,
  alwaysDirty: Boolean = false,
  f: ElnoviaContext.() -> T,
): Cell<T> {
  val mergedBindings = mergeBindings(bindings)
  val elnoviaState = this.elnoviaState

  return when (elnoviaState) {
    null -> Cell.Constant(withoutElnovia(mergedBindings, f))
    else -> {
      val (lambda, cell) = remember {
        val lam = Lambda(
          ID.nextId(),
          alwaysDirty,
          elnoviaState.mutation.currentLambda,
          elnoviaState,
          mergedBindings[LambdaInterceptor] ?: LambdaInterceptor,
        ).also {
          if (alwaysDirty) {
            elnoviaState.alwaysDirtySet.add(it)
          }
        }

        LambdaCell(lam,
                   CellImpl<T>(
                     elnoviaState.updateQueue,
                     mergedBindings[CallbackInterceptor] ?: CallbackInterceptor,
                   ))
      }

      lambda.executeOrSkip(this,
                           mergedBindings,
                           Closure(arrayOf(f)) { context: ElnoviaContext ->
                             try {
                               cell.value = context.f()
                             }
                             catch (x: Throwable) {
                               ElnoviaLogger.logger.error(x, "cell failed")
                               cell.poison(x)
                             }
                           })

      cell
    }
  }
}

/**
 * Drains pending entries before this skipped lambda is marked valid. Entries already valid this
 * epoch or destroyed are dropped. An entry below this lambda or equal to it runs now, one above it or
 * in an older branch is set aside and pushed back after the loop, and one in a younger branch stops
 * the loop, leaving the rest queued.
 */
internal fun ElnoviaState.skip(elnoviaContext: ElnoviaContext, c: Lambda) {
  val lambdaPath = resolvePath(c)
  val sink = java.util.ArrayList<LambdaWithPath>()
  while (heap.isNotEmpty()) {
    val f = heap.peek()
    if (f.lambda.validationEpoch == epoch || f.lambda.destroyed) {
      heap.poll()
    }
    else {
      // Example with this lambda at [0, 2]: an entry at [0, 2, 1] is PARENT_CHILD and runs now. An
      // entry at [0] is CHILD_PARENT and waits. An entry at [0, 1, 5] is YOUNGER_OLDER and waits.
      // An entry at [0, 3] is OLDER_YOUNGER and ends the loop.
      when (checkPath(lambdaPath, f)) {
        CHILD_PARENT, YOUNGER_OLDER -> {
          heap.poll()
          sink.add(f)
        }
        PARENT_CHILD, EQUAL -> {
          heap.poll()
          executeLambda(elnoviaContext, f.lambda)
        }
        OLDER_YOUNGER -> {
          break
        }
      }
    }
  }
  // The lambda is marked valid only after its queued descendants have run.
  c.validationEpoch = epoch
  // Set-aside entries return to the heap, where an ancestor's skip can still reach them.
  heap.addAll(sink)
}

/**
 * Runs the body through the lambda's interceptor. A fresh writer records the new trace and a
 * reader replays the previous one, under a Mutation installed for the duration of the run.
 */
internal fun ElnoviaState.executeLambda(elnoviaContext: ElnoviaContext, lambda: Lambda) {
  // Set first, so a schedule during this run does not queue the lambda again this epoch.
  lambda.scheduleEpoch = epoch
  val oldTrace = lambda.trace
  val traceReader = oldTrace?.reader()
  val traceWriter = TraceWriter(1024)
  val mut = Mutation(
    lambda,
    traceReader,
    traceWriter,
    null,
  )

  val oldMutation = _mutation
  _mutation = mut
  try {
    with(lambda.lambdaInterceptor) {
      elnoviaContext.execute(lambda.id, lambda.f) { updateQueue.enqueue { lambda.schedule() } }
    }

    // Scopes the body left open are reported, then closed by resetting the balance to 0.
    traceWriter.balance().takeIf { it > 0 }?.let {
      ElnoviaLogger.logger.error("lambda ${lambda.f} has left the trace unbalanced")
      traceWriter.balance(0)
    }
  }
  catch (x: Throwable) {
    ElnoviaLogger.logger.error(x)
    traceWriter.balance(0)
    // Errors are logged and swallowed unless the lambda's bindings hold ElnoviaThrowExceptions.
    if (lambda.bindings[ElnoviaThrowExceptions] != null) {
      throw x
    }
  }
  _mutation = oldMutation

  val newTrace = mut.traceWriter.close()

  // Any destroyable from the old trace that the reader did not use this run is destroyed. This
  // happens under protectingScopes so teardown cannot touch the trace. A failing destroy is logged
  // and the loop continues.
  if (oldTrace != null) {
    traceReader!!
    oldTrace.destroyables.myForEach { d ->
      if (!traceReader.usedChildren.get(d)) {
        val child: Destroyable = traceReader.objects[d] as Destroyable
        elnoviaContext.protectingScopes {
          runCatching { child.destroy() }
            .onFailure { ElnoviaLogger.logger.error(it, "Failed to destroy $child") }
        }
      }
    }
  }

  // Unlinks this lambda from cells read last run but not this run. If newDeps is null, every old
  // link is removed.
  val newDeps = mut.newDeps
  lambda.deps?.forEach { dep ->
    if (newDeps != null && newDeps.contains(dep)) {
      return@forEach
    }
    dep.removeDependant(lambda)
  }
  lambda.deps = newDeps

  lambda.trace = newTrace
  lambda.validationEpoch = epoch
}

internal inline fun ElnoviaState.withMutation(mut: Mutation, f: () -> Unit): Trace {
  val oldMutation = _mutation
  _mutation = mut
  f()
  _mutation = oldMutation
  return mut.traceWriter.close()
}

/**
 * Records the dependency twice: on the cell, and in this run's newDeps for executeLambda to
 * compare. Only CellImpl cells are tracked; other cells are just read.
 */
internal fun <T> ElnoviaState.trackCellRead(readScope: ReadScope, c: Cell<T>): T {
  if (c is CellImpl<T>) {
    mutation.apply {
      c.addDependant(currentLambda)
      newDeps = (newDeps ?: hashSetOf())
      newDeps!!.add(c)
    }
  }

  return readInScope(readScope, c)
}

val ElnoviaState.bindings
  get() = mutation.currentLambda.bindings

/**
 * Stores go to the new trace and loads come from the previous trace, so calls must happen in the
 * same order on each run for loads to line up with stores.
 */
fun ElnoviaState.storeAny(a: Any) {
  guardScopes()
  mutation.traceWriter.child(a)
}

fun ElnoviaState.loadAny(): Any? {
  guardScopes()
  return mutation.traceReader?.child()
}

fun ElnoviaState.storeId(i: ID) {
  guardScopes()
  mutation.traceWriter.id(i.id)
}

fun ElnoviaState.loadId(): ID {
  guardScopes()
  // With no previous trace there is nothing to replay, so ID.NULL is returned.
  return mutation.traceReader?.let { ID(it.id()) } ?: ID.NULL
}

/**
 * Reader and writer leave the scope together, which keeps later loads aligned with later stores.
 */
fun ElnoviaState.exitScope() {
  if (scopesProtected) {
    return
  }
  val mutation = this.mutation
  mutation.traceReader?.exitScope()
  mutation.traceWriter.exitScope()
}

val ElnoviaState.balance
  get() = mutation.traceWriter.balance()

/**
 * Example: with a writer balance of 3 and b of 1, the reader exits two scopes and the writer's
 * balance is set to 1.
 */
fun ElnoviaState.balance(b: Int) {
  // The reader leaves as many scopes as the writer closes, so the two stay in step.
  repeat(balance - b) { mutation.traceReader?.exitScope() }
  mutation.traceWriter.balance(b)
}

/**
 * Enters the keyed scope in both the old-trace reader and the new writer, so the slots inside are
 * matched by key.
 */
fun ElnoviaState.enterScope(key: Any) {
  if (scopesProtected) {
    return
  }
  mutation.apply {
    traceReader?.enterKeyScope(key)
    traceWriter.enterKeyScope(key)
  }
}

fun ElnoviaState.enterScope(key: Int) {
  if (scopesProtected) {
    return
  }
  mutation.apply {
    traceReader?.enterIntScope(key)
    traceWriter.enterIntScope(key)
  }
}

/**
 * The previous flag is restored in finally, so nesting and exceptions leave the flag as it was.
 */
inline fun <T> ElnoviaState.protectingScopes(f: () -> T): T {
  val oldValue = scopesProtected
  scopesProtected = true
  try {
    return f()
  }
  finally {
    scopesProtected = oldValue
  }
}

private fun ElnoviaState.guardScopes() {
  if (scopesProtected) {
    throw IllegalArgumentException("trying to read or write to elnovia in remember, don't do that")
  }
}

internal val ElnoviaState.mutation: Mutation
  get() = _mutation ?: throw IllegalArgumentException("using elnovia out of its context")

/**
 * Builds the state and a context whose cell reads go through trackCellRead. It runs the root
 * lambda once and then advances the epoch. The returned update does nothing while the heap is
 * empty. Otherwise it schedules the always-dirty lambdas, re-runs from the root so skips drain the
 * heap, clears any leftovers and advances the epoch.
 */
fun elnoviaImpl(
  bindings: BoundedOpenMap<ElnoviaRuntime, Any> = MutableBoundedOpenMap.from(persistentHashMapOf()),
  updateQueue: UpdateQueue,
  f: ElnoviaContext.() -> Unit,
): Elnovia {
  val elnovia = ElnoviaState(updateQueue)
  val context = object : ElnoviaContext(elnovia) {
    // Inside read, this is the cell, so self is needed to pass the context as the ReadScope.
    val self
      get() = this

    override fun <T> Cell<T>.read(): T {
      return elnovia.trackCellRead(self, this)
    }

    override val bindings: BoundedOpenMap<ElnoviaRuntime, Any>
      get() = elnovia.bindings
  }
  val lambda = Lambda(
    ID.nextId(),
    alwaysDirty = false,
    null,
    elnoviaState = elnovia,
    lambdaInterceptor = bindings[LambdaInterceptor] ?: LambdaInterceptor,
  )
  lambda.executeOrSkip(context, bindings, f)

  elnovia.epoch++

  return object : Elnovia {
    override fun update() {
      if (elnovia.heap.isNotEmpty()) {
        elnovia.alwaysDirtySet.forEach { it.schedule() }
        lambda.executeOrSkip(context, bindings, f)
        elnovia.ensureHeapEmpty()
        elnovia.epoch++
      }
    }

    override fun destroy() {
      lambda.destroy()
    }
  }
}

/**
 * Logs any entry that is still neither valid this epoch nor destroyed, then empties the heap
 * either way.
 */
internal fun ElnoviaState.ensureHeapEmpty() {
  val nonReconciledFrames = heap.mapNotNull { f -> f.lambda.takeIf { it.validationEpoch < epoch && !it.destroyed } }
  if (nonReconciledFrames.isNotEmpty()) {
    ElnoviaLogger.logger.error("not all frames have been reconciled: $nonReconciledFrames")
  }
  heap.clear()
}
