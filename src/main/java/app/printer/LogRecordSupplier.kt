/*
 * Singleton zero-argument String function; every call returns Logger.formatParameters().
 */
package app.printer

import com.starmicronics.stario10.log.Logger

object LogRecordSupplier : () -> String {
    override fun invoke() = Logger.formatParameters()
}
