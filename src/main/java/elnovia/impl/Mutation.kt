/*
 * Bundles the running lambda with its trace reader, trace writer and newly read cells.
 */
package elnovia.impl

internal class Mutation(val currentLambda: Lambda, val traceReader: TraceReader?, val traceWriter: TraceWriter, var newDeps: HashSet<CellImpl<*>>?)
