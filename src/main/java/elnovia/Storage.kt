package elnovia

/**
 * A remembered holder whose value the caller reads and writes.
 */
class Storage<T>(var value: T?)
