/*
 * Handle returned by elnovia(), exposing update and destroy operations.
 */
package elnovia

interface Elnovia {
    fun update()

    fun destroy()
}
