/*
 * Holds the single shared logger that the runtime reports failures through.
 */
package elnovia.impl

import fleet.util.logging.KLoggers

object ElnoviaLogger {
    val logger = KLoggers.logger(this::class)
}
