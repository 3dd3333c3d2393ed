/*
 * A cell that callers can also write a value into or poison with a throwable.
 */
package elnovia

interface OutputCell<T> : Cell<T> {
  fun setValue(value: T)
  fun poison(x: Throwable)
}
