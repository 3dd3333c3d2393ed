/*
 * Supplies the positional storage primitives elnovia code runs on: IDs, remembered objects, keyed
 * scopes and nested lambdas. Each helper works on the context's elnoviaState when one is present.
 * Otherwise it runs the code directly; remember, for example, then calls f every time and stores
 * nothing. Slots are read with a load call and written back with a store call at the same
 * position. Scopes are entered and exited in pairs around the code they key. elnovia builds a root
 * from bindings, an update queue and a body.
 */
package elnovia

import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import elnovia.impl.ElnoviaState
import elnovia.impl.balance
import elnovia.impl.enterScope
import elnovia.impl.exitScope
import elnovia.impl.lambdaImpl
import elnovia.impl.loadAny
import elnovia.impl.loadId
import elnovia.impl.mutation
import elnovia.impl.elnoviaImpl
import elnovia.impl.storeAny
import elnovia.impl.storeId
import elnovia.impl.updater

/**
 * A null elnoviaState makes every helper below run without storage.
 */
abstract class ElnoviaContext(val elnoviaState: ElnoviaState?): ReadScope

fun ElnoviaContext.storeId(id: ID) {
  elnoviaState?.storeId(id)
}

/**
 * Without a state each call takes a fresh ID from the global counter.
 */
fun ElnoviaContext.loadId(): ID =
  elnoviaState?.loadId() ?: ID.nextId()

/**
 * Falls back to an empty lambda when there is no state, no mutation or no current lambda.
 */
fun ElnoviaContext.updater(): () -> Unit {
  val res = elnoviaState?.mutation?.currentLambda?.updater()
  return when (res) {
    null -> {
      {}
    }
    else -> res
  }
}

/**
 * Restores the previous flag in finally, so nesting and exceptions leave scopesProtected as it
 * was.
 */
inline fun <T> ElnoviaContext.protectingScopes(f: () -> T): T {
  val elnoviaState = this.elnoviaState
  if (elnoviaState != null) {
    val oldValue = elnoviaState.scopesProtected
    elnoviaState.scopesProtected = true
    return try {
      f()
    } finally {
      elnoviaState.scopesProtected = oldValue
    }
  }
  else {
    return f()
  }
}

/**
 * T : Any because a null load means nothing stored yet.
 */
fun <T : Any> ElnoviaContext.remember(f: () -> T): T {
  var result: Any? = null
  val elnoviaState = this.elnoviaState
  if (elnoviaState != null) {
    result = elnoviaState.loadAny()
  }
  // f runs, with scopes protected, only when the load gave null; the result is stored back either
  // way so the next load at this position finds it.
  if (result == null) {
    result = protectingScopes(f)
  }

  this.elnoviaState?.storeAny(result)

  @Suppress("UNCHECKED_CAST")
  return result as T
}

fun <T : Any> ElnoviaContext.rememberWithDeps(vararg deps: Any?, f: () -> T): T {
  // ArrayValue makes deps with equal contents produce an equal scope key.
  val key = ArrayValue(deps)

  elnoviaState?.enterScope(key)
  val res = remember(f)
  elnoviaState?.exitScope()

  return res
}

fun <T> ElnoviaContext.storage(): Storage<T> =
  remember { Storage<T>(null) }

fun ElnoviaContext.sideEffect(inputs: Array<Any>, f: () -> Unit) {
  if (!isReadOnly()) {
    // f goes through remember, so it runs only when no result is stored under these inputs.
    rememberWithDeps(*inputs, f = f)
  }
}

inline fun <T, CTX : ElnoviaContext> CTX.catching(f: (CTX) -> T): Result<T> {
  // b is the balance before f, or 0 without a state; balance(b) runs afterwards whether f returned
  // or threw.
  val b = this@catching.elnoviaState?.run { balance } ?: 0

  val res = try {
    Result.success(f(this@catching))
  }
  catch (t: Throwable) {
    Result.failure(t)
  }

  this@catching.elnoviaState?.run { balance(b) }

  return res
}

inline fun <T, CTX: ElnoviaContext> CTX.scope(key: Any, f: (CTX) -> T): T =
  when (this@scope.elnoviaState) {
    null -> f(this@scope)
    else -> {
      this@scope.elnoviaState?.enterScope(key)
      val res = f(this@scope)
      this@scope.elnoviaState?.exitScope()
      res
    }
  }

inline fun <T, CTX: ElnoviaContext> CTX.scope(key: Int, f: (CTX) -> T): T =
  when (this@scope.elnoviaState) {
    null -> f(this@scope)
    else -> {
      this@scope.elnoviaState?.enterScope(key)
      val res = f(this@scope)
      this@scope.elnoviaState?.exitScope()
      res
    }
  }

inline fun <T, CTX: ElnoviaContext> CTX.scope(id: ID, f: (CTX) -> T): T =
  when (this@scope.elnoviaState) {
    null -> f(this@scope)
    else -> {
      // Uses the raw Int, so ID(5) enters the same key as scope(5).
      this@scope.elnoviaState?.enterScope(id.id)
      val res = f(this@scope)
      this@scope.elnoviaState?.exitScope()
      res
    }
  }

inline fun <T, CTX: ElnoviaContext> CTX.scope(key: Long, f: (CTX) -> T): T =
  when (this@scope.elnoviaState) {
    null -> f(this@scope)
    else -> {
      // Long.hashCode folds high into low bits: 4294967296L hashes to 1, the same as 1L.
      val keyHash = key.hashCode()

      this@scope.elnoviaState?.enterScope(keyHash)
      val res = f(this@scope)
      this@scope.elnoviaState?.exitScope()
      res
    }
  }

/**
 * No scope is entered; f just runs with this context.
 */
fun <N : ElnoviaContext, T> N.scope(f: (N) -> T): T {
  return f(this)
}

fun ElnoviaContext.lambda(
  bindings: BoundedOpenMap<ElnoviaRuntime, Any>? = null,
  alwaysDirty: Boolean = false,
  f: (ElnoviaContext) -> Unit
) {
  lambdaImpl(bindings, alwaysDirty, f)
}

/**
 * Each call without bindings gets a new empty map.
 */
fun elnovia(bindings: BoundedOpenMap<ElnoviaRuntime, Any> = MutableBoundedOpenMap.from(persistentHashMapOf()), updateQueue: UpdateQueue, f: (ElnoviaContext) -> Unit): Elnovia =
  elnoviaImpl(bindings, updateQueue, f)
