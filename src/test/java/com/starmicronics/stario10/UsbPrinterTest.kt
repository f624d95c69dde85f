/*
 * Drives the library's USB path against StandInPrinter objects under Robolectric. attach builds a
 * UsbDevice with one printer-class interface, records the StandInPrinter under its serial and
 * registers the device with the shadow UsbManager. When the library opens that device,
 * BridgedUsbManager starts a thread that copies bytes both ways between the connection and the
 * StandInPrinter. attach must come before a printer from printerFor is opened, because openDevice
 * looks the serial up in the shared printers map.
 */
package com.starmicronics.stario10

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.IBinder
import app.emulation.LegacyUsbPrinter
import app.emulation.RawStatusReader
import app.emulation.SimplePrinter
import app.printer.discovery.UsbDeviceFinder
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers.getField
import stubs.printer.StandInPrinter
import stubs.printer.StandInPrinter.Channel.Data
import java.io.IOException
import java.io.PipedOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Bridges each connection the port opens to the stand-in printer with the device's serial number: every 5 ms
 * (one poll of the bulk IN endpoint) what the port wrote goes to the printer and what it sends goes back.
 */
@Implements(UsbManager::class)
class BridgedUsbManager : ShadowUsbManager() {
    /**
     * getValue throws NoSuchElementException if nothing was attached under the device's serial.
     * The bridge thread is a daemon, so one left running cannot keep the JVM alive.
     */
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { connection ->
        val printer = printers.getValue(device.serialNumber!!)
        val usb = shadowOf(connection)
        thread(isDaemon = true) {
            // open stays false until the first requestWait succeeds. Until then an
            // IllegalStateException is retried; after that it ends the loop.
            var open = false
            while (true) {
                try {
                    // The shadow's requestWait throws until the port has set up its read request and once it closed.
                    val request = connection.requestWait()
                    open = true
                    val stream = usb.outgoingDataStream
                    // available gives how many bytes the port has written so far. read may return
                    // fewer, and copyOf trims the array to that count before the printer receives
                    // it.
                    val sent = ByteArray(stream.available())
                    if (sent.isNotEmpty()) printer.receive(Data, sent.copyOf(stream.read(sent)))
                    val reply = printer.takeOutgoing(Data)
                    if (reply.isNotEmpty()) {
                        usb.writeIncomingData(reply)
                        // The shadow's pipe wakes the port's reader only on flush (else within 1 s).
                        getField<PipedOutputStream>(Shadow.extract(request), "incomingDataPipedOutputStream").flush()
                    }
                } catch (e: IllegalStateException) {
                    if (open) break
                } catch (e: IOException) {
                }
                Thread.sleep(5)
            }
            // This runs once the connection has closed. A later open of the same device starts a
            // new bridge thread on the same StandInPrinter.
            printer.reset(Data)
        }
    }

    companion object {
        /**
         * Shared by every BridgedUsbManager and by the tests, keyed by usbSerialNumber. attach
         * overwrites an entry with the same serial, and nothing here removes entries.
         */
        val printers = ConcurrentHashMap<String, StandInPrinter>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [BridgedUsbManager::class])
class UsbPrinterTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * permitted is passed to addOrUpdateUsbDevice as the device's permission. vendorId is 0x0519
     * unless a caller passes another.
     */
    private fun attach(printer: StandInPrinter, permitted: Boolean = true, vendorId: Int = 0x0519) {
        val serial = printer.usbSerialNumber!!
        val printerInterface = UsbInterface(0, 0, "p", UsbConstants.USB_CLASS_PRINTER, 1, 2)
        // By the USB standard, 0x01 is an OUT endpoint and 0x81 an IN endpoint (bit 7 gives the
        // direction), and type 2 is bulk, each with 64-byte packets.
        printerInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x81, 2, 64, 0)))
        val config = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(printerInterface)) }
        // Answers every package name with the same serial, so the device reports it whichever app
        // asks.
        val reader = object : IUsbSerialReader {
            override fun getSerial(packageName: String?) = serial
            override fun asBinder(): IBinder? = null
        }
        val device = UsbDevice.Builder("/dev/bus/usb/001/$serial", vendorId, 1, 0, 0, 0, "Star", printer.productName,
            "1.0", arrayOf(config), serial, false, false, false, false, false).build(reader)
        // The printer is recorded before the device is added, so openDevice can find it as soon as
        // the library sees the device.
        BridgedUsbManager.printers[serial] = printer
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permitted)
    }

    private fun printerFor(stand: StandInPrinter) =
        StarPrinter(StarConnectionSettings(stand.usbSerialNumber!!, InterfaceType.Usb), context).apply {
            setOpenTimeout(3000)
            setGetStatusTimeout(1000)
            setPrintTimeout(3000)
        }

    @Test
    fun discoveryReportsEachAttachedPrinterThenFinishes() {
        attach(StandInPrinter.mcPrint3())
        attach(StandInPrinter.bsc10())
        attach(StandInPrinter(StandInPrinter.Family.EscPos, "Mouse", productName = "Mouse", usbSerialNumber = "M1"), vendorId = 0x046D)
        val found = mutableListOf<StarPrinter>()
        val finished = CountDownLatch(1)
        StarDeviceDiscoveryManagerFactory.create(InterfaceType.Usb, context).startDiscovery(object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) { synchronized(found) { found.add(printer) } }
            override fun onDiscoveryFinished() = finished.countDown()
        })
        // Waits up to 5 s for onDiscoveryFinished. Comparing sets ignores the order in which
        // printers were reported.
        assertTrue(finished.await(5, TimeUnit.SECONDS))
        assertEquals(setOf("MCP31000003", "BSC10000002"), found.map { it.connectionSettings.identifier }.toSet())
        assertTrue(found.all { it.connectionSettings.interfaceType == InterfaceType.Usb })
        assertEquals("Star BSC10", UsbDeviceFinder.findDevice("BSC10000002", context)?.productName)
        assertNull(UsbDeviceFinder.findDevice("M1", context))
    }

    @Test
    fun eachPresetOpensWithItsControllerReadsPrintsAndCloses() = runBlocking {
        // Pairs each preset with the model the library must report and the class its port must
        // have after openAsync.
        val presets = listOf(
            Triple(StandInPrinter.tsp650II(), StarPrinterModel.TSP650II, LegacyUsbPrinter::class),
            Triple(StandInPrinter.mcPrint3(), StarPrinterModel.mC_Print3, SimplePrinter::class),
            Triple(StandInPrinter.bsc10(), StarPrinterModel.BSC10, RawStatusReader::class),
        )
        for ((stand, model, controller) in presets) {
            attach(stand)
            val printer = printerFor(stand)
            printer.openAsync().await()
            assertEquals(model, printer.information?.model)
            assertTrue("${printer.port}", controller.isInstance(printer.port))

            printer.printRawDataAsync("Hello".toByteArray().toList()).await()
            printer.printAsync("text:World\ncut").await()
            // ISO_8859_1 maps each byte to one char, so the raw print stream can be searched for
            // the texts.
            val printed = String(stand.printed, Charsets.ISO_8859_1)
            assertTrue(printed, printed.contains("Hello") && printed.contains("World"))

            stand.sendUnsolicited(byteArrayOf(0x41))
            val read = ArrayList<Byte>()
            // readAsync(100) can return nothing or other bytes, so reads accumulate until 0x41
            // appears. withTimeout ends the loop with an exception after 2 s.
            withTimeout(2000) { while (0x41.toByte() !in read) read += printer.readAsync(100).await() }

            printer.closeAsync().await()
            printer.openAsync().await() // closing let the device go
            printer.closeAsync().await()
        }
    }

    @Test
    fun statusIsThePrintersOwnAndPrintingFailsOnItsError() = runBlocking {
        // Each preset is opened, then its cover, near-end paper and drawer flags are set. The
        // status must report them with paperEmpty still false, and printing must fail with
        // DeviceHasError.
        for (stand in listOf(StandInPrinter.tsp650II(), StandInPrinter.mcPrint3(), StandInPrinter.bsc10())) {
            attach(stand)
            val printer = printerFor(stand)
            printer.openAsync().await()
            delay(100) // open a while, then the state changes
            stand.coverOpen = true
            stand.paperNearEmpty = true
            stand.drawerOpen = true
            delay(50)
            val status = printer.getStatusAsync().await()
            assertTrue("${stand.modelName} $status", status.hasError && status.coverOpen && status.paperNearEmpty &&
                    status.drawerOpenCloseSignal && !status.paperEmpty)
            val e = assertThrows<StarIO10UnprintableException> { runBlocking { printer.printRawDataAsync(listOf(0x41)).await() } }
            assertEquals(StarIO10ErrorCode.DeviceHasError, e.errorCode)
            printer.closeAsync().await()
        }
    }

    @Test
    fun aReplyTheLibraryParsedIsNotReadAgain() = runBlocking {
        val stand = StandInPrinter.mcPrint3()
        attach(stand)
        val printer = printerFor(stand)
        printer.openAsync().await()
        printer.getStatusAsync().await()
        stand.sendUnsolicited(byteArrayOf(0x41))
        assertEquals(listOf<Byte>(0x41), printer.readAsync(1000).await())
        printer.closeAsync().await()
    }

    @Test
    fun aMissingDeviceOrARefusedPermissionFailsToOpen() {
        // No device with serial NOPE is ever attached, so open fails with
        // StarIO10NotFoundException.
        val missing = printerFor(StandInPrinter.bsc10(usbSerialNumber = "NOPE"))
        assertThrows<StarIO10NotFoundException> { runBlocking { missing.openAsync().await() } }
        val refused = StandInPrinter.bsc10()
        attach(refused, permitted = false)
        // This device exists but lacks permission. The 300 open timeout, shorter than printerFor's
        // 3000, limits the wait before UsbUnavailable is reported.
        val printer = printerFor(refused).apply { setOpenTimeout(300) }
        val e = assertThrows<StarIO10IllegalHostDeviceStateException> { runBlocking { printer.openAsync().await() } }
        assertEquals(StarIO10ErrorCode.UsbUnavailable, e.errorCode)
    }
}
