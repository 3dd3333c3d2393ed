// Stand-in for fleet.util.logging, which no registry serves: hands the project's error logs on to
// java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

object KLoggers {
    fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}

class KLogger(private val logger: Logger) {
    fun error(t: Throwable, message: String) = logger.log(Level.SEVERE, message, t)

    fun error(message: String) = logger.severe(message)

    fun error(t: Throwable) = logger.log(Level.SEVERE, t.toString(), t)
}
