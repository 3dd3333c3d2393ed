package elnovia.example

import elnovia.ElnoviaContext
import elnovia.StateCell
import elnovia.UpdateQueue
import elnovia.elnovia
import elnovia.impl.Runtime
import elnovia.lambda
import elnovia.onDestroy
import elnovia.read
import elnovia.scope
import elnovia.state

/**
 * A to-do list read from standard input: `+name` adds an item, `-name` removes it.
 */
fun main() {
    val pending = ArrayDeque<() -> Unit>()
    lateinit var todos: StateCell<List<String>>
    val tree = elnovia(updateQueue = UpdateQueue { pending.addLast(it) }) { root ->
        todos = root.state { emptyList<String>() }
        root.lambda { list ->
            val names = list.read(todos)
            println("list ran: $names")
            for (name in names) {
                list.scope(name) { item ->
                    // A closure of equal inputs is skipped, so only new items render.
                    @Suppress("UNCHECKED_CAST")
                    val render = Runtime.closure(arrayOf(name)) { ctx: ElnoviaContext ->
                        println("rendered $name")
                        ctx.onDestroy { println("destroyed $name") }
                    } as (ElnoviaContext) -> Unit
                    item.lambda(f = render)
                }
            }
        }
    }
    generateSequence(::readLine).forEach { line ->
        val name = line.drop(1)
        // drop(1) strips the sign, so a bare + or - leaves a blank name and falls to the else
        // branch.
        when {
            name.isNotBlank() && line.startsWith("+") -> todos.update { it + name }
            name.isNotBlank() && line.startsWith("-") -> todos.update { it - name }
            else -> println("unknown line '$line': write +name or -name")
        }
        // Parked work only schedules readers and update runs them, which may park more work, so
        // rounds repeat until one leaves nothing.
        while (pending.isNotEmpty()) {
            while (pending.isNotEmpty()) pending.removeFirst()()
            tree.update()
        }
    }
    tree.destroy()
}
