/*
 * Runs the LAN flow end to end against a LanPrinterServer that serves a tsp100IIILan
 * StandInPrinter on loopback. Discovery, given a discoveryTime of 1000, must find exactly one
 * printer, which is then opened, printed to, asked for status and closed. The server lives in a
 * use block, so its close ends its threads and frees the ports afterwards.
 */
package example

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.printer.LanPrinterServer
import stubs.printer.StandInPrinter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Finds the stand-in LAN printer, opens it, prints a receipt and reads its status. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LanExample {
    @Test
    fun discoverOpenPrintAndReadStatus() {
        val context = RuntimeEnvironment.getApplication()
        // Discovery asks the stand-in on loopback instead of broadcasting.
        System.setProperty("printer.discovery.address", "127.0.0.1")
        val stand = StandInPrinter.tsp100IIILan()

        LanPrinterServer(stand).start().use {
            val found = mutableListOf<StarPrinter>()
            val finished = CountDownLatch(1)
            val manager = StarDeviceDiscoveryManagerFactory.create(InterfaceType.Lan, context)
            manager.discoveryTime = 1000
            manager.startDiscovery(object : StarDeviceDiscoveryManager.Callback {
                override fun onPrinterFound(printer: StarPrinter) { found.add(printer) }
                override fun onDiscoveryFinished() = finished.countDown()
            })
            assertTrue(finished.await(5, TimeUnit.SECONDS))
            // single fails if discovery reported no printer or more than one.
            val printer = found.single()
            println("Found ${printer.information?.model} (${printer.information?.emulation}) at ${printer.connectionSettings.identifier}")

            runBlocking {
                printer.openAsync().await()
                // closeAsync sits in finally, so the printer is closed even when an assertion
                // fails, before use closes the server.
                try {
                    printer.printAsync("text:Hello from the LAN example\nfeed:2\ncut").await()
                    val status = printer.getStatusAsync().await()
                    println("Printed ${stand.printed.size} bytes; status: hasError ${status.hasError}, coverOpen ${status.coverOpen}, paperEmpty ${status.paperEmpty}, paperNearEmpty ${status.paperNearEmpty}")
                    // The receipt text must appear in the raw bytes the StandInPrinter took in.
                    // ISO_8859_1 keeps one char per byte.
                    assertTrue(String(stand.printed, Charsets.ISO_8859_1).contains("Hello from the LAN example"))
                    assertFalse(status.hasError)
                } finally {
                    printer.closeAsync().await()
                }
            }
        }
    }
}
