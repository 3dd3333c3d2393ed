/*
 * Builds reactive cells and state cells on an ElnoviaContext. When the context has an
 * elnoviaState, state holders are CellImpl objects tied to its updateQueue. Each also gets a
 * CallbackInterceptor taken from the bindings, falling back to the companion, and is kept across
 * runs with remember. Without a state they fall back to constants or a no-op queue. Cells are read
 * through a ReadScope with read(cell). readNonReactive instead uses the ReadScope companion as the
 * scope. Lenses and notNull wrap an existing StateCell: they map its reads and turn their own
 * updates into updates of the wrapped cell.
 */
package elnovia

import fleet.util.openmap.BoundedOpenMap
import elnovia.impl.CellImpl
import elnovia.impl.enterScope
import elnovia.impl.exitScope
import elnovia.impl.bindings
import elnovia.impl.lambdaCell

fun interface Cell<T> {
    fun ReadScope.read(): T

    data class Constant<T>(val c: T): Cell<T> {
        override fun ReadScope.read(): T = c
    }
}

/**
 * Each access builds a new Any, so two reads never compare equal and a value equals only itself.
 */
val WILDCARD: Any
    get() = Any()

/**
 * The update ignores the old value, so set always replaces it.
 */
fun <T> StateCell<T>.set(x: T) {
    update { x }
}

fun <T> ElnoviaContext.cell(bindings: BoundedOpenMap<ElnoviaRuntime, Any>? = null, f: ElnoviaContext.() -> T): Cell<T> = lambdaCell(bindings, false, f)

/**
 * Differs from cell only in passing alwaysDirty = true to lambdaCell.
 */
fun <T> ElnoviaContext.activeCell(bindings: BoundedOpenMap<ElnoviaRuntime, Any>? = null, f: ElnoviaContext.() -> T): Cell<T> = lambdaCell(bindings, true, f)

fun <T> ElnoviaContext.outputCell(): OutputCell<T> {
    // Nothing is remembered here, so each call yields a fresh cell; without a state it uses
    // UpdateQueue.noop.
    return CellImpl<T>(elnoviaState?.updateQueue ?: UpdateQueue.noop, elnoviaState?.bindings?.get(CallbackInterceptor) ?: CallbackInterceptor)
}

fun <T> ElnoviaContext.state(init: () -> T): StateCell<T> = elnoviaState?.let {

  // init runs only when remember finds no stored cell, so later runs keep the current value;
  // without a state, init runs on every call and yields a Constant.
  remember {
    val output = CellImpl<T>(it.updateQueue, bindings.get(CallbackInterceptor) ?: CallbackInterceptor)
    output.value = init()
    output
  }

} ?: StateCell.Constant(init())

/**
 * reader and updater are wrapped in cells so the StateCell, remembered once, always reads and
 * writes through the latest lambdas passed in.
 */
fun <T> ElnoviaContext.state(reader: ReadScope.() -> T, updater: ((T) -> T) -> Unit): StateCell<T> {
  // each part is kept under its own scope key
  elnoviaState?.enterScope(0)
  val readerCell = cell { reader }
  elnoviaState?.exitScope()
  elnoviaState?.enterScope(1)
  val updaterCell = cell { updater }
  elnoviaState?.exitScope()
  elnoviaState?.enterScope(2)
  val stateCell = remember {
    object : StateCell<T> {
      override fun ReadScope.read(): T {
        return read(readerCell)(this)
      }

      override fun update(f: (T) -> T) {
        // The current updater is fetched at update time, outside any caller scope, and receives f.
        updaterCell.readNonReactive().invoke(f)
      }
    }
  }
  elnoviaState?.exitScope()
  return stateCell
}

fun <T> ElnoviaContext.state(inputs: Array<*>, init: () -> T): StateCell<T> = elnoviaState?.let {
    // The ArrayValue key built in rememberWithDeps makes the slot depend on the contents of
    // inputs; init runs only when that slot has nothing stored.
    rememberWithDeps(*inputs) {
            CellImpl<T>(it.updateQueue, bindings.get(CallbackInterceptor) ?: CallbackInterceptor).apply {
                value = init()
            }
        }
    } ?: StateCell.Constant(init())

/**
 * Unlike state, nothing is remembered: every call builds a new CellImpl and runs init.
 */
fun <T> ElnoviaContext.stateCell(interceptor: CallbackInterceptor = elnoviaState?.bindings?.get(CallbackInterceptor) ?: CallbackInterceptor, init: () -> T): StateCell<T> = elnoviaState?.let {
        CellImpl<T>(it.updateQueue, interceptor).apply { value = init() }
    } ?: StateCell.Constant(init())

/**
 * Builds a cell from f and returns its current value through this context's read.
 */
fun <T> ElnoviaContext.memo(bindings: BoundedOpenMap<ElnoviaRuntime, Any>? = null, f: ElnoviaContext.() -> T): T = read(cell(bindings, f))

fun <T> Cell<T>.readNonReactive(): T = with(ReadScope) { read() }

/**
 * Reads the outer cell, then the cell it yields, both in the same scope.
 */
fun <T> Cell<Cell<T>>.flatten(): Cell<T> = Cell {
  read(read(this@flatten))
}

fun <T> StateCell<T>.notNull(default: () -> T): StateCell<T> {
  val self = this
  return object : StateCell<T> {

    /**
     * Stays null until a read needs the default; default() is called again while it is still null.
     */
    var _cachedDefault: T? = null

    val cachedDefault: T
      get() {
        if (_cachedDefault == null) {
          _cachedDefault = default()
        }
        return _cachedDefault!!
      }

    override fun ReadScope.read(): T {
      // A null from self is replaced by the default, e.g. self holding null reads as default() and
      // later null reads reuse that same object.
      return read(self) ?: cachedDefault
    }

    override fun update(f: (T) -> T) {
      return self.update {
        // readNonReactive here reads this wrapper, so f sees the default in place of a null.
        f(readNonReactive())
      }
    }
  }
}

/**
 * One Box per slot, overwritten with x on every call, so a remembered holder sees the latest x.
 */
fun <T> ElnoviaContext.box(x: T): Box<T> = remember { Box(x) }.also { it.value = x }

/**
 * state and extract go into cells and imprint into a box, so the StateCell remembered once uses
 * the newest of each.
 */
fun <T, U>ElnoviaContext.lens(state: StateCell<T>, extract: ClosureContext.(T) -> U, imprint: (T, U) -> T): StateCell<U> {
  val state = cell { state }
  val extract = cell { extract }
  val imprint = box(imprint)
  return remember {
    object : StateCell<U> {
      override fun ReadScope.read(): U {
        // read(state) yields the StateCell, reading that gives T, then extract maps it to U.
        return read(extract)(this, read(read(state)))
      }

      override fun update(f: (U) -> U) {
        state.readNonReactive().update {
          // Reads the focus with ClosureContext, applies f, then writes back through imprint: new
          // T = imprint(old, f(extract(old))).
          imprint.value(it, f(extract.readNonReactive()(ClosureContext, it)))
        }
      }
    }
  }
}

/**
 * No remember: each call builds a new wrapper capturing extract and imprint directly.
 */
fun <T,U>StateCell<T>.lensNoRemember(extract: (T) -> U, imprint: (T, U) -> T): StateCell<U> {
  val model = this
  return object : StateCell<U> {
    override fun ReadScope.read(): U {
      return extract(read(model))
    }

    override fun update(f: (U) -> U) {
      model.update {
        imprint(it, f(extract(it)))
      }
    }
  }
}

/**
 * Runs inside a lambda that reads cell, so changes to cell rerun it.
 */
fun <T> ElnoviaContext.listener(cell: Cell<T>, onChange: (T) -> Unit) {
  lambda {
    val data = read(cell)

    val alreadyExists = loadId()

    // A non-NULL ID means this position ran before: the ID is kept and onChange runs with scopes
    // protected. Without a state, loadId gives a fresh ID each time, so onChange runs on every
    // pass.
    if (alreadyExists != ID.NULL) {

      storeId(alreadyExists)

      elnoviaState?.let { state ->
        val oldValue = state.scopesProtected
        state.scopesProtected = true
        try {
          onChange(data)
        } finally {
          state.scopesProtected = oldValue
        }
      } ?: onChange(data)

    } else {

      // A first pass only marks the position with a new ID and does not call onChange.
      storeId(ID.nextId())

    }
  }
}
