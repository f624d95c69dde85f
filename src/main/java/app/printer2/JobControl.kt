package app.printer2

import kotlinx.coroutines.Deferred

/**
 * The print control of an emulation: what runs before the print data and what waits after it.
 */
interface JobControl {
    fun initializeAsync(timeout: Int): Deferred<Unit>

    fun awaitCompletion(timeout: Int): Deferred<Unit>
}
