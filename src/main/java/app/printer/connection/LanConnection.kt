/*
 * Opens and runs a TCP link to a printer that is named by an IPv4 address, a MAC address or a
 * special first-found identifier. openSync resolves the identifier once through Discovery, caches
 * the result in nicInfo, connects the socket and starts a background loop that copies incoming
 * bytes into receiveBuffer. The read methods serve data only from that buffer, and writeSync
 * writes straight to the socket. closeSync stops the loop through pollState and releases the
 * socket, so openSync must come before any read or write.
 */
package app.printer.connection

import android.system.ErrnoException
import android.system.OsConstants
import android.util.Range
import app.printer.discovery.Discovery
import app.util.ByteQueue
import app.util.ExpiryTimer
import app.util.InterfaceNames
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.StarNicInformation
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// TCP connection with Star Printer
class LanConnection(identifier: String, val port: Int): BasePort(identifier) {
    /**
     * Set only after a successful connect and cleared by closeSync, so writeSync fails with
     * IllegalStateException before open or after close.
     */
    var socket: Socket? = null

    /**
     * Filled by the first openSync through Discovery and kept across close, so later opens skip
     * the lookup.
     */
    var nicInfo: StarNicInformation? = null

    // Received data and state of the receive loop
    val receiveBuffer = ByteQueue<Byte>()
    /**
     * Its expired flag is the only exit from the receive loop, which checks it on every pass.
     */
    val pollState = ExpiryTimer()

    override fun openSync(timeout: Int) {
        // Check network
        checkNetworkAvailable()

        val startTime = System.currentTimeMillis()

        // Lookup runs only when nicInfo is still null, and it is given whatever remains of the
        // timeout.
        val nic = nicInfo ?: run {
            val elapsed = if (startTime < 0) 0L else System.currentTimeMillis() - startTime
            val remaining = timeout - elapsed.toInt()

            // Check identifier
            if (identifier != "FirstFoundDevice__DefinedByStar"
                && !identifier.matches("^(([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])[.]){3}([1-9]?[0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$".toRegex())
                && !identifier.matches("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$".toRegex())) {

                val error = StarIO10ArgumentException("Invalid identifier.")

                Logger.createEntry(this).log {
                    Logger.formatError(error)
                }

                throw error
            }

            // The identifier passed the format check, so Discovery gets the special string, a
            // dotted IPv4 address or a MAC address with or without separators.
            Discovery.find(identifier, remaining).also {
                nicInfo = it
            }
        }

        // Connect
        try {
            val socket = Socket()

            val socketAddress = InetSocketAddress(nic.ipAddress, port)
            val elapsed = if (startTime < 0) 0L else System.currentTimeMillis() - startTime
            // The connect timeout is the total timeout minus the time already spent. For example,
            // a 5000 ms timeout with 1200 ms spent on discovery leaves 3800 ms.
            socket.connect(socketAddress, timeout - elapsed.toInt())

            this.socket = socket

            // Restart the receive loop state
            pollState.timer.cancel()
            pollState.timer = Timer()
            pollState.expired = false

            val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

            // Limits each blocking read to 10 ms, so the loop wakes often enough to see
            // pollState.expired. A timeout throws, the empty catch swallows it, and the loop goes
            // round again.
            socket.soTimeout = 10

            scope.launch {
                withContext(Dispatchers.IO) {

                    while (true) {
                        if (pollState.expired) {
                            break
                        }

                        try {
                            val buffer = ByteArray(1024)

                            val size = socket.getInputStream().read(buffer, 0, buffer.size)

                            // A size of -1 means end of stream and is skipped, and the loop keeps
                            // polling until closeSync sets expired.
                            if (size >= 0) {
                                onDataReceived(buffer.slice(0 until size).toByteArray())
                            }
                        } catch (e: Exception) {
                            // Do nothing
                        }

                        delay(10)
                    }
                }
            }
        }
        catch (e: Exception) {
            val cause = e.cause

            // A refused connection is reported as the device being in use by another host. Every
            // other failure, including discovery or connect timeouts caught here, becomes a
            // generic open failure.
            val error: StarIO10Exception = if (cause is ErrnoException) {
                if (cause.errno == OsConstants.ECONNREFUSED) {
                    StarIO10InUseException("The device is in use by another host.")
                } else {
                    StarIO10CommunicationException("Open failed.")
                }
            } else {
                StarIO10CommunicationException("Open failed.")
            }

            Logger.createEntry(this).log {
                Logger.formatError(error)
            }

            throw error
        }
    }

    override fun closeSync() {
        try {
            // Flushes and half-closes output first, so the printer receives everything written
            // before the input is drained.
            socket?.outputStream?.flush()

            try {
                socket?.shutdownOutput()
            } catch (e: Exception) {
                // Nothing to do
            }

            // Drain the data still arriving
            while (true) {
                // Polls the buffer every 10 ms and stops on the first empty result, so the
                // background loop gets time to deliver late bytes.
                if (readSync(1024).isEmpty()) {
                    break
                }

                Thread.sleep(10)
            }

            socket?.shutdownInput()
        } catch (e: Exception) {
            // Nothing to do
        }

        // Stops the receive loop only after draining, because bytes arriving during the drain
        // still need the loop to reach the buffer.
        pollState.expired = true
        pollState.timer.cancel()

        // Each stream and the socket close in separate try blocks, so one failure does not prevent
        // the later closes.
        try {
            socket?.inputStream?.close()
        } catch (e: Exception) {
            // Nothing to do
        }

        try {
            socket?.outputStream?.close()
        } catch (e: Exception) {
            // Nothing to do
        }

        try {
            socket?.close()
        } catch (e: Exception) {
            // Nothing to do
        }

        socket = null

        receiveBuffer.clear()
    }

    override fun readSync(count: Int): List<Byte> {
        // Check network
        checkNetworkAvailable()

        // Unlike readAvailableSync, this also advances readCount by the number of bytes returned.
        // readRangeSync moves nothing.
        val readData = receiveBuffer.peek(count)

        receiveBuffer.readCount += readData.count()

        return readData.toList()
    }

    override fun readRangeSync(range: Range<Int>): List<Byte> {
        // Check network
        checkNetworkAvailable()

        return receiveBuffer.peekRange(range).toList()
    }

    override fun readAvailableSync(count: Int): List<Byte> {
        // Check network
        checkNetworkAvailable()

        return receiveBuffer.peek(count).toList()
    }

    override fun writeSync(data: List<Byte>, timeoutMilliseconds: Int) {
        // Check network
        checkNetworkAvailable()

        val startTime = System.currentTimeMillis()

        val socket = socket ?: throw IllegalStateException()

        var pos = 0

        // Write
        try {
            var ready = 1024

            val buffer = data.toByteArray()

            // Writes in chunks of at most 1024 bytes. For example, 2500 bytes go out as 1024, 1024
            // and 452.
            while (pos < data.size) {
                val remaining = data.size - pos

                if (remaining < ready) {
                    ready = remaining
                }

                socket.getOutputStream().write(buffer, pos, ready)

                Logger.createEntry(this).log {
                    Logger.formatWrite(buffer.toList().subList(pos, pos + ready))
                }

                pos += ready

                val elapsed = if (startTime < 0) 0L else System.currentTimeMillis() - startTime

                // The timeout is checked only after a chunk completes, so a single slow write is
                // not interrupted. The exception thrown here is caught below and reported as a
                // write failure.
                if (elapsed.toInt() > timeoutMilliseconds) {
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
     * Treats the network as available when any interface holds a site-local (private-range)
     * address. An error while listing interfaces leaves the list empty, which counts as
     * unavailable.
     */
    fun checkNetworkAvailable() {
        val addresses = ArrayList<InetAddress>()

        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()

            while (networkInterfaces.hasMoreElements()) {
                val network = networkInterfaces.nextElement()

                for (addr in network.interfaceAddresses) {
                    if (addr.address.isSiteLocalAddress) {
                        addresses.add(addr.address)
                    }
                }
            }
        } catch (e: SocketException) {
            // Nothing to do
        }

        if (addresses.isEmpty()) {
            val error = StarIO10IllegalHostDeviceStateException("Network unavailable.", StarIO10ErrorCode.NetworkUnavailable)

            Logger.createEntry(this).log {
                Logger.formatError(error)
            }

            throw error
        }
    }

    /**
     * Runs on the IO dispatcher from the receive loop while the read methods run on callers'
     * threads, so both sides share receiveBuffer.
     */
    fun onDataReceived(data: ByteArray) {
        receiveBuffer.add(data.toList())

        Logger.createEntry(this).log {
            Logger.formatReceived(data.toList())
        }
    }

    override val names: List<String>
        // In the form matches(type, name) compares against.
        get() = getIdentifiers().map { InterfaceNames.normalize(it) ?: it }

    fun getIdentifiers(): List<String> {
        val list = mutableListOf<String>()

        list.add(identifier)

        val ipAddress = nicInfo?.ipAddress
        val macAddress = nicInfo?.macAddress

        // Address entries are added only when discovery returned both an IP and a MAC address.
        // Before the first open, the list holds just the identifier.
        if (ipAddress != null && macAddress != null) {
            list.add(ipAddress)
            list.add(macAddress)
        }

        return list
    }

    override fun getInterfaceType(): InterfaceType {
        return InterfaceType.Lan
    }
}
