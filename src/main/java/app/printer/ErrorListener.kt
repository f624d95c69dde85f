package app.printer

import com.starmicronics.stario10.StarIO10Exception

/**
 * Told of a communication error that stopped the monitor.
 */
abstract class ErrorListener {
    abstract fun onError(e: StarIO10Exception)
}
