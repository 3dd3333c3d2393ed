package elnovia

/**
 * A remembered holder; box() puts the latest value in it on every run.
 */
class Box<T>(var value: T)
