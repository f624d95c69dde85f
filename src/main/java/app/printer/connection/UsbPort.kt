/*
 * Opens a USB printer found by serial number, claims its interface and keeps a daemon thread
 * reading its bulk IN endpoint one byte at a time into the receive buffer. openSync runs its steps
 * in a fixed order: get the system service, find the device, wait for permission, open it, pick
 * the interface and endpoints, claim it and prepare the IN request. Each failing step logs and
 * throws through fail, and it releases what it has already opened. Fields are set only after every
 * step succeeds, so writeSync needs a finished openSync. closeSync stops the thread before it
 * releases the interface and closes the connection.
 */
package app.printer.connection

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import app.printer.discovery.UsbDeviceFinder
import app.util.InterfaceNames
import app.util.UsbPermissionRequester
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.log.Logger
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * USB connection with a printer; the identifier is its serial number. Writes go to the printer
 * interface's bulk OUT endpoint, and a read loop keeps a request queued on its bulk IN endpoint.
 */
class UsbPort(identifier: String, private val context: Context) : BufferedPort(identifier) {
    var device: UsbDevice? = null

    var connection: UsbDeviceConnection? = null

    private var usbInterface: UsbInterface? = null
    private var endpointOut: UsbEndpoint? = null
    private var request: UsbRequest? = null
    private var readThread: Thread? = null

    @Volatile
    private var receiving = false

    override fun openSync(timeout: Int) {
        // A null system service is reported as USB unavailable.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager?
            ?: fail(StarIO10IllegalHostDeviceStateException("USB unavailable.", StarIO10ErrorCode.UsbUnavailable))

        val device = UsbDeviceFinder.findDevice(identifier, context)
            ?: fail(StarIO10NotFoundException("Device not found."))

        // Kept even when a later step of the open fails.
        this.device = device

        // The permission wait is bounded by the open timeout.
        if (!UsbPermissionRequester(context, timeout).awaitPermission(device)) {
            fail(StarIO10IllegalHostDeviceStateException("USB permission denied.", StarIO10ErrorCode.UsbUnavailable))
        }

        // openDevice gives null when the device cannot be opened.
        val connection = usbManager.openDevice(device) ?: fail(StarIO10CommunicationException("Open failed."))

        // The interface of the printer class, else the first one.
        val usbInterface = (0 until device.interfaceCount).map { device.getInterface(it) }
            .let { list -> list.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER } ?: list.firstOrNull() }

        // A null interface gives an empty list; only bulk endpoints are kept.
        val endpoints = usbInterface?.let { found -> (0 until found.endpointCount).map { found.getEndpoint(it) } }
            .orEmpty().filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val endpointOut = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
        val endpointIn = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }

        // The check short-circuits, so the interface is claimed only when both endpoints exist;
        // force true lets the claim detach a kernel driver. On failure the connection is closed
        // before throwing.
        if (usbInterface == null || endpointOut == null || endpointIn == null || !connection.claimInterface(usbInterface, true)) {
            connection.close()
            fail(StarIO10CommunicationException("Open failed."))
        }

        val request = UsbRequest()
        // The interface is already claimed here, so it is released before the connection is
        // closed.
        if (!request.initialize(connection, endpointIn)) {
            connection.releaseInterface(usbInterface)
            connection.close()
            fail(StarIO10CommunicationException("Open failed."))
        }

        this.connection = connection
        this.usbInterface = usbInterface
        this.endpointOut = endpointOut
        this.request = request
        receiving = true

        // A daemon thread, so it does not keep the process alive.
        readThread = thread(isDaemon = true, name = "UsbPort-read") {
            // A request may complete only once its buffer is full, so each asks for one byte.
            val buffer = ByteBuffer.allocate(1)
            // Tracks whether a request is outstanding, so a wait that times out does not queue a
            // second one.
            var queued = false

            while (receiving) {
                try {
                    if (!queued) {
                        buffer.clear()
                        queued = request.queue(buffer)

                        if (!queued) {
                            // When queueing fails, waits 10 ms and tries again.
                            Thread.sleep(10)
                            continue
                        }
                    }

                    // requestWait returns the completed request or throws on timeout; the identity
                    // check accepts only this port's request.
                    if (connection.requestWait(100) === request) {
                        queued = false
                        // flip makes the bytes written readable: one received byte leaves position
                        // 1, so after flip one byte remains.
                        buffer.flip()

                        if (buffer.hasRemaining()) {
                            val data = ByteArray(buffer.remaining())
                            buffer.get(data)
                            onDataReceived(data)
                        }
                    }
                } catch (e: Exception) {
                    // A timed-out wait leaves the request queued; anything else is retried.
                }
            }
        }
    }

    override fun closeSync() {
        receiving = false

        try {
            // Cancelling lets a pending requestWait return; close then frees the request.
            request?.cancel()
            request?.close()
        } catch (e: Exception) {
            // Nothing to do
        }

        // Waits up to 1000 ms for the loop to end before the connection it uses is closed.
        readThread?.join(1000)
        readThread = null

        try {
            // The interface is released before the connection closes.
            usbInterface?.let { connection?.releaseInterface(it) }
            connection?.close()
        } catch (e: Exception) {
            // Nothing to do
        }

        request = null
        connection = null
        usbInterface = null
        endpointOut = null

        // Emptied so old replies are not read after a reopen.
        receiveBuffer.clear()
    }

    override fun writeSync(data: List<Byte>, timeoutMilliseconds: Int) {
        // Thrown before the try, so it is not rewrapped as a write failure.
        val connection = connection ?: throw IllegalStateException()
        val endpoint = endpointOut ?: throw IllegalStateException()

        val startTime = System.currentTimeMillis()

        try {
            val buffer = data.toByteArray()
            var pos = 0

            // Chunks of at most 16 KiB, each given what is left of the timeout.
            while (pos < buffer.size) {
                // With a 5000 ms timeout and 40000 bytes, the chunks are 16384, 16384 and 7232,
                // and each transfer gets what is left; after 1200 ms, the next one gets 3800 ms.
                val remaining = timeoutMilliseconds - (System.currentTimeMillis() - startTime).toInt()

                if (remaining <= 0) {
                    throw StarIO10Exception("")
                }

                val sent = connection.bulkTransfer(endpoint, buffer, pos, minOf(16384, buffer.size - pos), remaining)

                // A negative count means the transfer failed; the catch reports it as "Write
                // failed."
                if (sent < 0) {
                    throw StarIO10Exception("")
                }

                Logger.createEntry(this).log {
                    // The count sent may be less than the chunk, and pos moves by that count, so
                    // the next pass sends the rest.
                    Logger.formatWrite(data.subList(pos, pos + sent))
                }

                pos += sent
            }
        } catch (e: Exception) {
            val error = StarIO10CommunicationException("Write failed.")

            Logger.createEntry(this).log {
                Logger.formatError(error)
            }

            throw error
        }
    }

    /**
     * Only the normalized serial number, or the identifier as given when normalize gives null.
     */
    override val names: List<String>
        get() = listOf(identifier).map { InterfaceNames.normalize(it) ?: it }

    override fun getInterfaceType(): InterfaceType {
        return InterfaceType.Usb
    }

    /**
     * The return type is Nothing, so it can end an elvis chain as in openSync.
     */
    private fun fail(error: StarIO10Exception): Nothing {
        Logger.createEntry(this).log {
            Logger.formatError(error)
        }

        throw error
    }
}
