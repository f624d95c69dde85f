/*
 * Tests Bluetooth printers under Robolectric. pair bonds one device at an address and names it
 * after the printer's model. It also runs a daemon thread that bridges the shadow RFCOMM socket to
 * a StandInPrinter's data channel. The StarPrinter it returns is used to check discovery, open
 * with model and emulation detection, status, printing, reading, in-use refusal and failed opens.
 * Each new pairing raises the bridge counter, so only the newest thread keeps running.
 */
package com.starmicronics.stario10

import android.bluetooth.BluetoothAdapter
import app.printer.connection.BluetoothPort
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.printer.StandInPrinter
import stubs.printer.StandInPrinter.Channel.Data
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BluetoothPrinterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    // The running bridge; pairing again or the test's end stops the one before.
    @Volatile
    private var bridge = 0

    @After
    fun stopBridge() {
        // -1 never equals a thread's number, since numbers start at 1, so every bridge loop ends.
        bridge = -1
    }

    // Pairs the printer at address and bridges Robolectric's (one, shared) RFCOMM socket to it.
    private fun pair(printer: StandInPrinter?, address: String): StarPrinter {
        // Resets Robolectric's static Bluetooth device state before the device is bonded again.
        ShadowBluetoothDevice.reset()
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(printer?.modelName)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothPort.SPP_UUID))
        // The thread keeps the number it got and stops as soon as a later pair or the teardown
        // changes bridge.
        val mine = ++bridge
        // With a null printer no thread runs, so nothing answers on the socket.
        if (printer != null) thread(isDaemon = true) {
            val buffer = ByteArray(1024)
            // runCatching keeps a read or write error from ending the loop; only a change of
            // bridge stops it.
            while (bridge == mine) runCatching {
                val n = socket.outputStreamSink.available()
                if (n > 0) printer.receive(Data, buffer.copyOf(socket.outputStreamSink.read(buffer, 0, minOf(n, 1024))))
                val out = printer.takeOutgoing(Data)
                // Sleeps only when the printer has nothing to send, so replies are passed on
                // without delay.
                if (out.isEmpty()) Thread.sleep(2) else socket.inputStreamFeeder.apply { write(out); flush() }
            }
        }
        return StarPrinter(StarConnectionSettings(address, InterfaceType.Bluetooth), context)
    }

    private fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    @Test
    fun discoveryReportsEachBondedPrinter() {
        val printer = adapter.getRemoteDevice("00:11:62:20:00:03").also { shadowOf(it).setName("mC-Print3") }
        val headset = adapter.getRemoteDevice("00:11:62:20:00:09").also { shadowOf(it).setName("Headset") }
        // The headset is bonded too, but only the printer-named device is expected among the found
        // printers.
        shadowOf(adapter).setBondedDevices(setOf(printer, headset))
        val found = mutableListOf<StarPrinter>()
        val finished = CountDownLatch(1)
        StarDeviceDiscoveryManagerFactory.create(InterfaceType.Bluetooth, context).startDiscovery(object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) { found.add(printer) }
            override fun onDiscoveryFinished() = finished.countDown()
        })
        assertTrue(finished.await(5, TimeUnit.SECONDS))
        assertEquals(StarConnectionSettings("00:11:62:20:00:03", InterfaceType.Bluetooth), found.single().connectionSettings)
        // The found printer's information keeps the Android device it was discovered from.
        assertEquals(printer, found.single().information?.bluetoothInformation?.device)
    }

    @Test
    fun opensDetectsReadsStatusAndPrintsEachFamily() {
        // Each case gives a printer, the information the open must detect, and the expected class
        // names of the port and print control.
        val cases = listOf(
            Triple(StandInPrinter.mcPrint3(), StarPrinterInformation(StarPrinterModel.mC_Print3, StarPrinterEmulation.StarPRNT), "DirectPrinter PrinterSession"),
            Triple(StandInPrinter.bsc10(), StarPrinterInformation(StarPrinterModel.BSC10, StarPrinterEmulation.EscPos), "BluetoothPrinter PrintRunner"),
            Triple(StandInPrinter.smL200(), StarPrinterInformation(StarPrinterModel.SM_L200, StarPrinterEmulation.EscPosMobile), "BasicStatusReader PrinterJob"),
            // Its firmware name is not its model name.
            Triple(StandInPrinter(StandInPrinter.Family.Star, "SM-S230I", bluetoothAddress = "00:11:62:BB:00:30"), StarPrinterInformation(StarPrinterModel.SM_S230i, StarPrinterEmulation.StarPRNT), "DirectPrinter PrinterSession"),
        )
        for ((stand, information, controls) in cases) {
            // Printers without their own Bluetooth address share one default address; each pair
            // call bonds it again with a new bridge.
            val printer = pair(stand, stand.bluetoothAddress ?: "00:11:62:20:00:02")
            run { printer.openAsync().await() }
            assertEquals(information, printer.information)
            assertEquals(controls, "${printer.port!!::class.simpleName} ${printer.printControl!!::class.simpleName}")

            stand.paperNearEmpty = true
            stand.coverOpen = true
            val status = run { printer.getStatusAsync().await() }
            // Near-empty paper and an open cover must both show and count as an error, while paper
            // empty stays false.
            assertTrue("$stand $status", status.paperNearEmpty && status.coverOpen && status.hasError && !status.paperEmpty)
            printer.setPrintTimeout(2000)
            // With the cover open, the print must be refused with DeviceHasError instead of being
            // printed.
            val e = assertThrows<StarIO10UnprintableException> { run { printer.printRawDataAsync(listOf(0x41)).await() } }
            assertEquals(StarIO10ErrorCode.DeviceHasError, e.errorCode)

            stand.coverOpen = false
            run { printer.printRawDataAsync("AB".toByteArray().toList()).await() }
            run { printer.printAsync("text:CD").await() }
            val printed = String(stand.printed, Charsets.ISO_8859_1)
            // ISO-8859-1 maps each byte to one char, so the printed bytes can be searched as text.
            assertTrue(printed, printed.contains("AB") && printed.contains("CD\n"))
            run { printer.closeAsync().await() }
        }
    }

    @Test
    fun readsWhatThePrinterSendsAndClosesThePort() {
        val stand = StandInPrinter.mcPrint3()
        val other = pair(stand, "00:11:62:20:00:03")
        // Opened on another spelling of the address that other was paired and bridged at.
        val printer = StarPrinter(StarConnectionSettings("00-11-62-20-00-03".lowercase(), InterfaceType.Bluetooth), context)
        run { printer.openAsync().await() }
        // Bytes the printer sends unasked are what readAsync must return.
        stand.sendUnsolicited(byteArrayOf(1, 2, 3))
        assertEquals(listOf<Byte>(1, 2, 3), run { printer.readAsync(1000).await() })

        // The open port is the one for the address in any spelling.
        assertThrows<StarIO10InUseException> { run { other.openAsync().await() } }

        run { printer.closeAsync().await() }
        // Reading from a closed printer is rejected as an invalid operation.
        assertThrows<StarIO10InvalidOperationException> { run { printer.readAsync(100).await() } }
        // Pairing again gives the printer a new bridge before other opens.
        pair(stand, "00:11:62:20:00:03")
        run { other.openAsync().await() }
        run { other.closeAsync().await() }
    }

    @Test
    fun silentPrinterAndUnknownAddressFailOpen() {
        // answering = false makes the printer ignore requests, so the 300 ms open fails with a
        // communication error.
        val stand = StandInPrinter.mcPrint3().apply { answering = false }
        val silent = pair(stand, "00:11:62:20:00:03").apply { setOpenTimeout(300) }
        assertThrows<StarIO10CommunicationException> { run { silent.openAsync().await() } }
        // The failed open let the port go: once the printer answers, it opens.
        stand.answering = true
        silent.setOpenTimeout(5000)
        // Pairs again for a new bridge, and the 5 s timeout leaves room for detection.
        pair(stand, "00:11:62:20:00:03")
        run { silent.openAsync().await() }
        run { silent.closeAsync().await() }

        // Only five address bytes, so the open is rejected as an argument error.
        val malformed = StarPrinter(StarConnectionSettings("00:11:62:20:00", InterfaceType.Bluetooth), context)
        assertThrows<StarIO10ArgumentException> { run { malformed.openAsync().await() } }

        // Android's connect fails for an address that no device answers.
        val absent = pair(null, "00:11:62:20:00:07")
        // Closes the shadow socket of this device, so the open's connect fails.
        adapter.getRemoteDevice("00:11:62:20:00:07").createRfcommSocketToServiceRecord(BluetoothPort.SPP_UUID).close()
        val e = assertThrows<StarIO10CommunicationException> { run { absent.openAsync().await() } }
        assertEquals("Open failed.", e.message)
    }
}
