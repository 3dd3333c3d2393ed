package elnovia.impl

import elnovia.Destroyable

/**
 * What lambdaCell remembers: the lambda that computes the cell, and the cell.
 */
internal data class LambdaCell<T>(val lambda: Lambda, val cell: CellImpl<T>) : Destroyable {
    override fun destroy() = lambda.destroy()
}
