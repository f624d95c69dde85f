/*
 * Connects to a paired printer over an RFCOMM socket and keeps a background read loop feeding
 * BufferedPort.onDataReceived. openSync resolves the address, connects the socket and then starts
 * the loop, which runs on the IO dispatcher while receiving is true. writeSync needs the socket
 * from openSync and sends in flushed chunks. closeSync clears receiving so the loop stops, then
 * closes the socket and empties the receive buffer.
 */
package app.printer.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import app.util.InterfaceNames
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.log.Logger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serial-port-profile (RFCOMM) connection with a paired printer; the identifier is its Bluetooth
 * address.
 */
class BluetoothPort(identifier: String) : BufferedPort(identifier) {
    var device: BluetoothDevice? = null

    var socket: BluetoothSocket? = null

    @Volatile
    private var receiving = false

    override fun openSync(timeout: Int) {
        // When InterfaceNames.normalize gives null, the identifier is used unchanged as the
        // address.
        val address = InterfaceNames.normalize(identifier) ?: identifier

        val device = try {
            // A missing adapter gives a null device, which later fails as "Open failed."; a
            // malformed address makes getRemoteDevice throw IllegalArgumentException, reported as
            // an argument error instead.
            BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            val error = StarIO10ArgumentException("Invalid identifier.")

            Logger.createEntry(this).log {
                Logger.formatError(error)
            }

            throw error
        }

        // Stored before connecting, so names can include the device address even when the connect
        // fails.
        this.device = device

        try {
            // This IllegalStateException is thrown inside the try, so it reaches the caller as
            // StarIO10CommunicationException "Open failed."
            val socket = (device ?: throw IllegalStateException("Bluetooth unavailable."))
                .createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()

            this.socket = socket
            // Set before the loop is launched so its first check of receiving passes.
            receiving = true

            val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

            // Reads only what has arrived and otherwise waits 10 ms, so a blocking read never
            // holds the loop past close.
            scope.launch {
                withContext(Dispatchers.IO) {
                    val input = socket.inputStream
                    val buffer = ByteArray(1024)

                    while (receiving) {
                        try {
                            val available = input.available()

                            if (available > 0) {
                                // Reads at most what available reported and at most 1024 bytes;
                                // with 3000 bytes waiting, continue loops at once and takes 1024,
                                // 1024, then 952.
                                val size = input.read(buffer, 0, minOf(available, buffer.size))

                                if (size > 0) {
                                    // copyOf(size) because the buffer is reused by the next read.
                                    onDataReceived(buffer.copyOf(size))
                                }
                                continue
                            }
                        } catch (e: Exception) {
                            // Do nothing
                        }

                        // Reached when nothing has arrived or a read threw.
                        delay(10)
                    }
                }
            }
        } catch (e: Exception) {
            val error = StarIO10CommunicationException("Open failed.")

            Logger.createEntry(this).log {
                Logger.formatError(error)
            }

            throw error
        }
    }

    override fun closeSync() {
        // Cleared first so the read loop ends within one 10 ms wait.
        receiving = false

        try {
            socket?.outputStream?.flush()
        } catch (e: Exception) {
            // Nothing to do
        }

        try {
            socket?.close()
        } catch (e: Exception) {
            // Nothing to do
        }

        // Once null, writeSync throws IllegalStateException until the next open.
        socket = null

        // Emptied so replies from this connection are not read after a reopen.
        receiveBuffer.clear()
    }

    override fun writeSync(data: List<Byte>, timeoutMilliseconds: Int) {
        // Thrown before the try, so it is not rewrapped as a write failure.
        val socket = socket ?: throw IllegalStateException()

        val startTime = System.currentTimeMillis()

        try {
            val buffer = data.toByteArray()
            var pos = 0

            // Chunks of at most 1024 bytes; the timeout is checked after each.
            while (pos < buffer.size) {
                // For 2500 bytes the chunks are 1024, 1024 and 452.
                val ready = minOf(1024, buffer.size - pos)

                socket.outputStream.write(buffer, pos, ready)
                socket.outputStream.flush()

                Logger.createEntry(this).log {
                    // Logs only this chunk's slice of data.
                    Logger.formatWrite(data.subList(pos, pos + ready))
                }

                pos += ready

                // The chunk in progress always completes; with a 1000 ms timeout and 1200 ms
                // elapsed after the second chunk, the third is not sent and the catch reports
                // "Write failed."
                if (System.currentTimeMillis() - startTime > timeoutMilliseconds) {
                    throw StarIO10Exception("")
                }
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
     * The identifier and the device address, each normalized; distinct leaves one entry when both
     * normalize the same, and only the identifier is listed before a device is known.
     */
    override val names: List<String>
        get() = listOfNotNull(identifier, device?.address).map { InterfaceNames.normalize(it) ?: it }.distinct()

    override fun getInterfaceType(): InterfaceType {
        return InterfaceType.Bluetooth
    }

    companion object {
        /** The serial port profile. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
