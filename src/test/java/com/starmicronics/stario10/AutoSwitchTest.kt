package com.starmicronics.stario10

import android.bluetooth.BluetoothAdapter
import app.printer.connection.BluetoothPort
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.printer.LanPrinterServer
import stubs.printer.StandInPrinter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AutoSwitchTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * setProperty returns the earlier value or null, so tearDown can put it back or clear it.
     */
    private val discoveryAddress: String? = System.setProperty("printer.discovery.address", "127.0.0.7")

    /**
     * Volatile, so the bridge thread sees tearDown's false and its loop ends.
     */
    @Volatile
    private var bridging = true

    @After
    fun tearDown() {
        bridging = false
        discoveryAddress?.let { System.setProperty("printer.discovery.address", it) } ?: System.clearProperty("printer.discovery.address")
    }

    // Pairs the printer over Bluetooth and passes the bytes of its (shared) socket to and fro.
    private fun pairOverBluetooth(printer: StandInPrinter) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:62:20:00:03")
        shadowOf(device).setName(printer.modelName)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothPort.SPP_UUID))
        // Every 5 ms this passes both ways. Bytes written by the code under test go to the
        // printer's data channel, and what the printer has queued is fed back as socket input.
        thread(isDaemon = true) {
            val sink = socket.outputStreamSink
            val buffer = ByteArray(1024)
            while (bridging) {
                val size = sink.available()
                if (size > 0) printer.receive(StandInPrinter.Channel.Data, buffer.copyOf(sink.read(buffer, 0, minOf(size, buffer.size))))
                val out = printer.takeOutgoing(StandInPrinter.Channel.Data)
                if (out.isNotEmpty()) socket.inputStreamFeeder.apply { write(out); flush() }
                Thread.sleep(5)
            }
        }
    }

    private fun open(settings: StarConnectionSettings, timeout: Int = 3000) =
        StarPrinter(settings, context).apply { setOpenTimeout(timeout); runBlocking { openAsync().await() } }

    private fun openAndCloseOverLan(standIn: StandInPrinter, settings: StarConnectionSettings) =
        LanPrinterServer(standIn, "127.0.0.7").start().use { runBlocking { open(settings).closeAsync().await() } }

    @Test
    fun aPrinterOpenedOnceOverLanIsFoundOverBluetooth() {
        val standIn = StandInPrinter.mcPrint3(ipAddress = "127.0.0.7")
        val settings = StarConnectionSettings("127.0.0.7", InterfaceType.Lan, autoSwitchInterface = true)
        openAndCloseOverLan(standIn, settings)
        pairOverBluetooth(standIn)

        // With the LAN server closed, this open and the print can only succeed through the
        // Bluetooth pairing.
        val printer = open(settings)
        runBlocking { printer.printRawDataAsync("AB".toByteArray().toList()).await() }
        assertTrue(String(standIn.printed).contains("AB"))
        runBlocking { printer.closeAsync().await() }
    }

    @Test
    fun savedAddressesMatchInAnyFormElseThePlainOpenRuns() {
        // The printer reports its addresses in other forms than the user gives them.
        val standIn = StandInPrinter.mcPrint3("127.0.0.7", macAddress = "001162100003", bluetoothAddress = "00-11-62-20-00-03")
        openAndCloseOverLan(standIn, StarConnectionSettings("127.0.0.7", InterfaceType.Lan, true))

        // A model without auto switch saves nothing and matches no other printer: the plain open runs.
        val other = StarConnectionSettings("00:11:62:10:00:02", InterfaceType.Lan, true)
        openAndCloseOverLan(StandInPrinter.bsc10(ipAddress = "127.0.0.7"), other)
        // The 500 ms open timeout keeps the expected failure short.
        assertThrows<StarIO10NotFoundException> { open(other, 500) }

        pairOverBluetooth(standIn)
        // The colon form has to match the saved "001162100003", so this open finds the printer
        // over Bluetooth although no LAN server runs.
        runBlocking { open(StarConnectionSettings("00:11:62:10:00:03", InterfaceType.Lan, true)).closeAsync().await() }
    }

    // Runs one discovery; returns the interfaces of the printers found, the ms it took and the
    // number of onDiscoveryFinished calls.
    private fun discover(manager: StarDeviceDiscoveryManager, stopAfter: Long? = null): Triple<List<String>, Long, Int> {
        val found = mutableListOf<String>()
        val finished = AtomicInteger()
        val done = CountDownLatch(1)
        val start = System.currentTimeMillis()
        manager.startDiscovery(object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) {
                synchronized(found) { found.add(printer.connectionSettings.interfaceType.name) }
            }

            override fun onDiscoveryFinished() {
                finished.incrementAndGet()
                done.countDown()
            }
        })
        // The stop comes from this thread after the sleep; the latch wait then checks that
        // onDiscoveryFinished still arrives.
        stopAfter?.let { Thread.sleep(it); manager.stopDiscovery() }
        assertTrue(done.await(8, TimeUnit.SECONDS))
        val elapsed = System.currentTimeMillis() - start
        // Waits a little longer so that a second, unwanted onDiscoveryFinished would be counted
        // before finished is read.
        Thread.sleep(200)
        return Triple(found.sorted(), elapsed, finished.get())
    }

    @Test
    fun discoveryOnSeveralInterfacesReportsAllAndFinishesOnce() {
        val standIn = StandInPrinter.mcPrint3(ipAddress = "127.0.0.7")
        pairOverBluetooth(standIn)
        LanPrinterServer(standIn, "127.0.0.7").start().use {
            val manager = StarDeviceDiscoveryManagerFactory.create(
                listOf(InterfaceType.Lan, InterfaceType.Bluetooth, InterfaceType.Lan), context
            )
            manager.discoveryTime = 1500
            val (found, elapsed, finished) = discover(manager)
            assertEquals(listOf("Bluetooth", "Lan"), found)
            assertTrue("$elapsed", elapsed in 1400..5000)
            assertEquals(1, finished)

            manager.discoveryTime = 10000
            // With a 10 s discovery time, a stop after 300 ms must end it in under 3 s, still with
            // exactly one finish.
            val (_, stoppedAfter, finishedAgain) = discover(manager, stopAfter = 300)
            assertTrue("$stoppedAfter", stoppedAfter < 3000)
            assertEquals(1, finishedAgain)
        }
    }
}
