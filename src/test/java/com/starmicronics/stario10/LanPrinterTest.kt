package com.starmicronics.stario10

import app.emulation.PrinterSession
import app.emulation.StatusReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LanPrinterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val star = StarPrinterInformation(StarPrinterModel.TSP100IIILAN, StarPrinterEmulation.StarGraphic)
    private val escPos = StarPrinterInformation(StarPrinterModel.BSC10, StarPrinterEmulation.EscPos)

    init {
        // Set in init, so it is in place before any test creates a discovery.
        System.setProperty("printer.discovery.address", "127.0.0.1,127.0.0.2")
    }

    private fun serve(vararg printers: StandInPrinter, block: () -> Unit) {
        // Every printer served must have an IP address, which !! requires.
        val servers = printers.map { LanPrinterServer(it, it.ipAddress!!).start() }
        try {
            block()
        } finally {
            servers.forEach { it.close() }
        }
    }

    // Each stand-in in turn, served at 127.0.0.1 with a printer opened on it.
    private fun eachOpened(
        stands: List<StandInPrinter> = listOf(StandInPrinter.tsp100IIILan(), StandInPrinter.bsc10()),
        block: (StandInPrinter, StarPrinter) -> Unit,
    ) {
        for (stand in stands) serve(stand) {
            val printer = opened()
            try {
                block(stand, printer)
            } finally {
                runBlocking { printer.closeAsync().await() }
            }
        }
    }

    private fun opened(identifier: String = "127.0.0.1") =
        StarPrinter(StarConnectionSettings(identifier, InterfaceType.Lan), context).apply {
            setOpenTimeout(3000)
            setPrintTimeout(3000)
            runBlocking { openAsync().await() }
        }

    private fun ByteArray.has(text: String) = String(this, Charsets.ISO_8859_1).contains(text)

    /**
     * Counts java.util.Timer threads by their default Timer- name prefix, to see whether
     * connections release their timers.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }

    @Test
    fun discoveryReportsEachPrinterThenFinishesAndStopEndsEarly() {
        serve(StandInPrinter.tsp100IIILan(), StandInPrinter.bsc10(ipAddress = "127.0.0.2")) {
            val found = mutableListOf<StarPrinter>()
            // A var so the second run can use a new latch; the callback reads done each time it is
            // called.
            var done = CountDownLatch(1)
            val callback = object : StarDeviceDiscoveryManager.Callback {
                override fun onPrinterFound(printer: StarPrinter) { synchronized(found) { found.add(printer) } }
                override fun onDiscoveryFinished() = done.countDown()
            }
            val manager = StarDeviceDiscoveryManagerFactory.create(InterfaceType.Lan, context)
            manager.discoveryTime = 1500
            manager.startDiscovery(callback)
            assertTrue(done.await(5, TimeUnit.SECONDS))
            // Keyed by identifier, so each IP must map to the information detected for that
            // printer.
            val byIp = found.associate { it.connectionSettings.identifier to it.information }
            assertEquals(mapOf("127.0.0.1" to star, "127.0.0.2" to escPos), byIp)

            done = CountDownLatch(1)
            manager.discoveryTime = 10000
            manager.startDiscovery(callback)
            // Stopped right after start, the 10 s discovery must still finish within 1 s.
            manager.stopDiscovery()
            assertTrue(done.await(1, TimeUnit.SECONDS))
        }
    }

    @Test
    fun openByIpAndByMacDetectsModelAndEmulation() {
        serve(StandInPrinter.tsp100IIILan()) {
            val printer = opened("127.0.0.1")
            assertEquals(star, printer.information)
            // The port class shows which emulation path the open took.
            assertTrue(printer.port is PrinterSession)
            runBlocking { printer.closeAsync().await() }
        }
        serve(StandInPrinter.bsc10()) {
            // The MAC in dashed form must find the EscPos printer served at 127.0.0.1.
            val printer = opened("00-11-62-10-00-02")
            assertEquals(escPos, printer.information)
            assertTrue(printer.port is StatusReader)
            runBlocking { printer.closeAsync().await() }
        }
    }

    @Test
    fun statusReportsThePrinterStateInBothEmulations() = eachOpened { stand, printer ->
        fun status() = runBlocking { printer.getStatusAsync().await() }.run {
            listOf(coverOpen, paperEmpty, paperNearEmpty, drawerOpenCloseSignal, hasError)
        }
        stand.coverOpen = true
        stand.paperNearEmpty = true
        // Order: cover open, paper empty, near empty, drawer, error. An open cover or empty paper
        // each sets error.
        assertEquals(stand.modelName, listOf(true, false, true, false, true), status())
        stand.coverOpen = false
        stand.paperNearEmpty = false
        stand.paperEmpty = true
        stand.drawerOpen = true
        assertEquals(stand.modelName, listOf(false, true, false, true, true), status())
    }

    @Test
    fun printDeliversTheBytesInBothEmulations() = eachOpened { stand, printer ->
        runBlocking { printer.printRawDataAsync("raw data".toByteArray().toList()).await() }
        assertTrue(stand.modelName, stand.printed.has("raw data"))
        runBlocking { printer.printAsync("text:Hello\ncut").await() }
        assertTrue(stand.modelName, stand.printed.has("Hello\n"))
    }

    @Test
    fun printWithTheCoverOpenFailsWithDeviceHasError() = eachOpened { stand, printer ->
        stand.coverOpen = true
        val e = assertThrows<StarIO10UnprintableException> {
            runBlocking { printer.printRawDataAsync("never".toByteArray().toList()).await() }
        }
        assertEquals(StarIO10ErrorCode.DeviceHasError, e.errorCode)
        // Nothing of the refused job reaches the printer.
        assertFalse(stand.printed.has("never"))
    }

    @Test
    fun printThatThePrinterNeverReportsDoneTimesOut() = eachOpened(listOf(StandInPrinter.bsc10())) { _, printer ->
        printer.setPrintTimeout(1000)
        // The job ends inside a process-ID request, which takes the job's closing request as its ID.
        val e = assertThrows<StarIO10UnprintableException> {
            runBlocking { printer.printRawDataAsync(listOf<Byte>(0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30)).await() }
        }
        // The 1000 ms print timeout ends the wait with PrintingTimeout.
        assertEquals(StarIO10ErrorCode.PrintingTimeout, e.errorCode)
    }

    @Test
    fun statusWhilePrintingReportsNoProcessIdAlreadyRead() = eachOpened(listOf(StandInPrinter.bsc10())) { _, printer ->
        runBlocking { printer.printRawDataAsync("raw data".toByteArray().toList()).await() }
        // The print read the printer's process-ID replies; none came since.
        assertNull(runBlocking { (printer.port as StatusReader).requestStatusAsync(3000).await() }.detail.etbCounter)
    }

    @Test
    fun failedStatusRequestLeavesNoConnectionOpen() = eachOpened { stand, printer ->
        printer.setGetStatusTimeout(500)
        val timers = timerThreads()
        stand.answering = false
        assertThrows<StarIO10Exception> { runBlocking { printer.getStatusAsync().await() } }
        stand.answering = true
        // Checks up to 100 times, 10 ms apart, for the timer threads to drop back to the count
        // taken before the request.
        assertTrue(stand.modelName, (1..100).any { timerThreads() <= timers || run { Thread.sleep(10); false } })
    }

    @Test
    fun readReturnsWhatThePrinterSent() = eachOpened { stand, printer ->
        // A Star printer's reads give its whole replies (here a display reply, after bytes that are
        // none); EscPos ones give any bytes.
        val star = stand.family == StandInPrinter.Family.Star
        val sent = if (star) byteArrayOf(0x1B, 0x1D, 0x42, 0x32, 0x01) else "scan".toByteArray()
        // A Star printer gets five zero bytes first; only sent must come back from the read.
        stand.sendUnsolicited(if (star) ByteArray(5) + sent else sent)
        assertArrayEquals(sent, runBlocking { printer.readAsync(1000).await() }.toByteArray())
        // Nothing more is queued, so a second read returns an empty list after 200 ms.
        assertEquals(emptyList<Byte>(), runBlocking { printer.readAsync(200).await() })
    }

    @Test
    fun closeLetsGoOfEverythingAndThePrinterOpensAgain() {
        val stand = StandInPrinter.tsp100IIILan()
        serve(stand) {
            val timers = timerThreads()
            val printer = opened()
            runBlocking { printer.getStatusAsync().await() }
            runBlocking { printer.closeAsync().await() }
            // The connections' timer threads end (a cancelled timer's thread ends soon after).
            assertTrue((1..100).any { timerThreads() <= timers || run { Thread.sleep(10); false } })
            // Calls on a closed printer are rejected.
            assertThrows<StarIO10InvalidOperationException> { runBlocking { printer.getStatusAsync().await() } }
            runBlocking { printer.openAsync().await() }
            stand.drawerOpen = true
            // The reopened printer reads the current state: the drawer signal set after reopening
            // shows.
            assertTrue(runBlocking { printer.getStatusAsync().await() }.drawerOpenCloseSignal)
            runBlocking { printer.closeAsync().await() }
        }
    }

    @Test
    fun invalidIdentifierUnreachablePrinterAndOpeningTwiceFailHarmlessly() {
        // An identifier that is neither an IP nor a MAC address is rejected as an argument error.
        assertThrows<StarIO10ArgumentException> { opened("not-an-address") }
        val printer = StarPrinter(StarConnectionSettings("127.0.0.1", InterfaceType.Lan), context)
        printer.setOpenTimeout(500)
        // No server runs yet, so the open fails with not found within 500 ms.
        assertThrows<StarIO10NotFoundException> { runBlocking { printer.openAsync().await() } }
        serve(StandInPrinter.tsp100IIILan()) {
            // The same StarPrinter opens once the server runs, so the failed open left it usable.
            runBlocking { printer.openAsync().await() }
            // A second open of an open printer is refused, and the first connection keeps working.
            assertThrows<StarIO10InvalidOperationException> { runBlocking { printer.openAsync().await() } }
            assertFalse(runBlocking { printer.getStatusAsync().await() }.hasError)
            runBlocking { printer.closeAsync().await() }
        }
    }
}
