package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Runs keepPolling in a coroutine from onStart until stop runs an ExpiryTask on its timer.
 */
abstract class PrinterMonitorBase {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var job: Job? = null
    private var expiry: ExpiryTimer? = null

    /**
     * True while the polling coroutine is active.
     */
    val running: Boolean
        get() = job?.isActive == true

    fun isStopRequested(): Boolean = expiry?.expired ?: false

    /**
     * Starts polling with a fresh timer, so a monitor can be started again after stop.
     */
    fun onStart() {
        val expiry = ExpiryTimer()
        this.expiry = expiry
        job = scope.launch {
            keepPolling(expiry)
        }
    }

    /**
     * Expires the timer and cancels the polling coroutine, also while it waits for a lock. Calling
     * it again, or before onStart, does nothing more.
     */
    fun stop() {
        val expiry = this.expiry ?: return
        ExpiryTask(expiry).run()
        expiry.timer.cancel()
        job?.cancel()
    }

    /**
     * Polls until the timer expires.
     */
    abstract suspend fun keepPolling(expiry: ExpiryTimer)

    abstract fun onStop()
}
