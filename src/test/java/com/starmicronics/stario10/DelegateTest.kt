package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.printer.LanPrinterServer
import stubs.printer.StandInPrinter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

// Delegates of a StarPrinter opened over LAN to a stand-in mC-Print3 (input device and display).
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DelegateTest {
    private val stand = StandInPrinter.mcPrint3(ipAddress = "127.0.0.5")
    private val server = LanPrinterServer(stand, "127.0.0.5")
    private val printer =
        StarPrinter(StarConnectionSettings("127.0.0.5", InterfaceType.Lan), RuntimeEnvironment.getApplication())
    private val events = LinkedBlockingQueue<String>()

    @Before
    fun setUp() {
        // Sets the discovery address property to the server's loopback address.
        System.setProperty("printer.discovery.address", "127.0.0.5")
        server.start()
    }

    @After
    fun tearDown() {
        runBlocking { printer.closeAsync().await() }
        server.close()
    }

    private fun open() = runBlocking { printer.openAsync().await() }

    // The next events, in order, each within 5 s.
    private fun expect(vararg names: String) = names.forEach { assertEquals(it, events.poll(5, SECONDS)) }

    @Test
    fun printerDelegateToldOfStatusChangesUntilClosed() {
        printer.setPrinterDelegate(object : PrinterDelegate() {
            override fun onReady() { events.add("ready") }
            override fun onError() { events.add("error") }
            override fun onPaperReady() { events.add("paperReady") }
            override fun onPaperNearEmpty() { events.add("nearEmpty") }
            override fun onPaperEmpty() { events.add("paperEmpty") }
            override fun onCoverOpened() { events.add("coverOpened") }
            override fun onCoverClosed() { events.add("coverClosed") }
            override fun onCommunicationError(e: StarIO10Exception) { events.add("$e") }
        })
        open()
        // Right after open, the current state is reported once: ready, paper ready, cover closed.
        expect("ready", "paperReady", "coverClosed")
        stand.coverOpen = true
        // An open cover brings error before coverOpened; closing it brings ready before
        // coverClosed.
        expect("error", "coverOpened")
        stand.coverOpen = false
        expect("ready", "coverClosed")
        stand.paperNearEmpty = true
        // Near-empty paper alone brings no error event.
        expect("nearEmpty")
        stand.paperEmpty = true
        expect("error", "paperEmpty")

        runBlocking { printer.closeAsync().await() }
        stand.paperEmpty = false
        // After close, the paper change must bring no event within 1.5 s.
        assertNull(events.poll(1500, MILLISECONDS))
    }

    @Test
    fun drawerDelegateSetAfterOpenToldOfSignal() {
        open()
        printer.setDrawerDelegate(object : DrawerDelegate() {
            override fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) { events.add("drawer $openCloseSignal") }
        })
        // A delegate set after open is still told the current signal first.
        expect("drawer false")
        stand.drawerOpen = true
        expect("drawer true")
    }

    @Test
    fun inputDeviceDelegateToldOfConnectionAndData() {
        printer.setInputDeviceDelegate(object : InputDeviceDelegate() {
            override fun onConnected() { events.add("connected") }
            override fun onDisconnected() { events.add("disconnected") }
            override fun onDataReceived(data: List<Byte>) { events.add(String(data.toByteArray())) }
        })
        open()
        // The first event reports that no input device is connected.
        expect("disconnected")
        stand.inputDeviceConnected = true
        expect("connected")
        // Data the device sends arrives as the same bytes, read back here as text.
        stand.inputDeviceData("4901".toByteArray())
        expect("4901")
    }

    @Test
    fun displayDelegateSetAfterOpenToldOfConnection() {
        open()
        printer.setDisplayDelegate(object : DisplayDelegate() {
            override fun onConnected() { events.add("connected") }
            override fun onDisconnected() { events.add("disconnected") }
        })
        expect("disconnected")
        stand.displayConnected = true
        expect("connected")
    }

    @Test
    fun communicationErrorReachesEveryDelegateAndClosesThePrinter() {
        // Four, one for each delegate kind; two are set before open and two after, so both ways
        // are covered.
        val errors = CountDownLatch(4)
        printer.setPrinterDelegate(object : PrinterDelegate() {
            override fun onCommunicationError(e: StarIO10Exception) = errors.countDown()
        })
        printer.setInputDeviceDelegate(object : InputDeviceDelegate() {
            override fun onCommunicationError(e: StarIO10Exception) = errors.countDown()
        })
        open()
        printer.setDrawerDelegate(object : DrawerDelegate() {
            override fun onCommunicationError(e: StarIO10Exception) = errors.countDown()
        })
        printer.setDisplayDelegate(object : DisplayDelegate() {
            override fun onCommunicationError(e: StarIO10Exception) = errors.countDown()
        })
        // The printer stops answering, which is expected to reach every delegate as a
        // communication error.
        stand.answering = false
        // The monitor's status request gives up after 10 s.
        assertTrue(errors.await(20, SECONDS))

        // A short timeout makes each status attempt fail fast while the loop waits for the printer
        // to close itself. Any other error means it is still open.
        printer.setGetStatusTimeout(100)
        val deadline = System.currentTimeMillis() + 3000
        while (runCatching { runBlocking { printer.getStatusAsync().await() } }.exceptionOrNull()
                !is StarIO10InvalidOperationException) {
            assertTrue("still open", System.currentTimeMillis() < deadline)
        }
    }
}
