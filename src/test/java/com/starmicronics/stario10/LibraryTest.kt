/*
 * Checks the StarIO10 library under Robolectric without any device. It covers the logger's files,
 * the reserved maps and toString text of the data classes, the discovery factory's argument
 * checks, and errors from a printer that was never opened. The assertThrows helper at the end is
 * shared by the package's tests.
 */
package com.starmicronics.stario10

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Joins the text of every file under the library's log directory in filesDir, so the
     * assertions hold whichever file a line went to.
     */
    private fun logText(): String =
        File(context.filesDir, "com.starmicronics.stario10/logs").walk().filter { it.isFile }
            .joinToString("") { it.readText() }

    @Test
    fun loggerWritesHeaderThenLinesUntilStopped() {
        val logger = StarIO10Logger.getInstance(context)
        logger.start()
        // With InterfaceType.Unknown, openAsync fails. The failed call is still enough to put an
        // openAsync line in the log.
        val printer = StarPrinter(StarConnectionSettings("00:11:62:00:00:01", InterfaceType.Unknown), context)
        assertThrows<Exception> { runBlocking { printer.openAsync().await() } }
        val text = logText()
        assertTrue(text, text.trimStart().startsWith("- OS:"))
        assertTrue(text, text.contains("openAsync"))

        // After stop, the closeAsync below must add nothing, so the log text must equal what was
        // read before.
        logger.stop()
        runBlocking { printer.closeAsync().await() }
        assertEquals(text, logText())
    }

    @Test
    fun reservedAndToStringListTheProperties() {
        val status = StarPrinterStatus()
        assertTrue(status.reserved.keys.containsAll(listOf("etbCounter", "paperPresent", "version")))
        assertTrue(status.toString(), status.toString().contains("coverOpen : false"))

        val information = StarPrinterInformation(StarPrinterModel.BSC10, StarPrinterEmulation.EscPos)
        assertTrue(information.reserved.keys.containsAll(listOf("macAddress", "bluetoothAddress", "usbSerialNumber")))
        assertTrue(information.toString(), information.toString().contains("model : BSC10"))

        val settings = StarConnectionSettings("10.0.0.5", InterfaceType.Lan)
        assertTrue(settings.toString(), settings.toString().contains("identifier : 10.0.0.5"))
        val printer = StarPrinter(settings, context)
        assertTrue(printer.toString(), printer.toString().contains("connectionSettings : "))
    }

    @Test
    fun factoryCreatesEachInterfaceAndRefusesNone() {
        for (type in listOf(InterfaceType.Lan, InterfaceType.Bluetooth, InterfaceType.Usb)) {
            StarDeviceDiscoveryManagerFactory.create(type, context)
        }
        // Both InterfaceType.Unknown and an empty list of types are refused with
        // StarIO10ArgumentException.
        assertThrows<StarIO10ArgumentException> { StarDeviceDiscoveryManagerFactory.create(InterfaceType.Unknown, context) }
        assertThrows<StarIO10ArgumentException> { StarDeviceDiscoveryManagerFactory.create(listOf(), context) }
    }

    @Test
    fun callsOnAPrinterThatIsNotOpenFail() {
        // openAsync is never called, so each of the four calls below must fail with
        // StarIO10InvalidOperationException.
        val printer = StarPrinter(StarConnectionSettings("127.0.0.1", InterfaceType.Lan), context)
        assertThrows<StarIO10InvalidOperationException> { runBlocking { printer.getStatusAsync().await() } }
        assertThrows<StarIO10InvalidOperationException> { runBlocking { printer.printRawDataAsync(listOf(0x41)).await() } }
        assertThrows<StarIO10InvalidOperationException> { runBlocking { printer.printAsync("text:A").await() } }
        assertThrows<StarIO10InvalidOperationException> { runBlocking { printer.readAsync(100).await() } }
    }
}

/**
 * Returns the exception when it is a T and wraps any other throwable in an AssertionError as its
 * cause. Because T is reified, the is-check works at run time.
 */
inline fun <reified T : Throwable> assertThrows(block: () -> Unit): T {
    try {
        block()
    } catch (e: Throwable) {
        if (e is T) return e
        throw AssertionError("expected ${T::class.simpleName}, got $e", e)
    }
    // This line is reached only when block threw nothing. fail throws, and the throw after it only
    // gives the function a result type the compiler accepts.
    fail("expected ${T::class.simpleName}")
    throw IllegalStateException()
}
