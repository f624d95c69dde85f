package app.printer.discovery

import android.content.Context
import app.printer.detect.PrinterModelInfo
import app.printer.mapping.EmulationMapper
import app.util.InterfaceNames
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.StarNicInformation
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * LAN discovery, and the look-up of one printer's NIC information by identifier.
 *
 * Wire format (UDP, port [DISCOVERY_PORT] = 9102): the request is the ASCII datagram
 * [REQUEST] ("PRINTER-DISCOVERY\n"). Each printer that hears it answers the sender with one UTF-8
 * datagram of "key=value" lines, e.g. "ipAddress=127.0.0.1\nmacAddress=00:11:62:00:00:01\n
 * deviceModel=MCP31 (STR-001)\nname=mC-Print3\n". Known keys fill the StarNicInformation fields of
 * the same name (ipAddress, macAddress, deviceModel, name, hostName, subnetMask, gateway,
 * firmwareVersionMain, productSerialNumber); others are ignored. Without ipAddress the sender's
 * address is used.
 *
 * The request goes to the addresses in the system property [ADDRESS_PROPERTY]
 * ("printer.discovery.address", comma-separated), default 255.255.255.255 (broadcast). It is sent
 * again every second while a search runs.
 */
class Discovery(private val context: Context) : StarDeviceDiscoveryManager {
    override var discoveryTime: Int = 10000

    @Volatile
    private var running = false

    @Volatile
    private var stopRequested = false

    override fun startDiscovery(callback: StarDeviceDiscoveryManager.Callback) {
        if (running) {
            val error = StarIO10InvalidOperationException("Discovery is already running.")

            Logger.createEntry(this).log {
                Logger.formatError(error)
            }

            throw error
        }

        running = true
        stopRequested = false

        val time = discoveryTime

        thread(isDaemon = true, name = "LanDiscovery") {
            try {
                search(time, { stopRequested }) { nic ->
                    val model = PrinterModelInfo.lookup.modelFromDeviceModel(nic.deviceModel)
                    val information = StarPrinterInformation(model, EmulationMapper.toEmulation(model))
                    information.nicInformation = nic

                    val settings = StarConnectionSettings(nic.ipAddress ?: "", InterfaceType.Lan)

                    callback.onPrinterFound(StarPrinter(information, settings, context))
                    false
                }
            } catch (e: Exception) {
                // A socket that cannot be opened finds nothing.
                Logger.createEntry(this).log {
                    Logger.formatError(e)
                }
            } finally {
                running = false
                callback.onDiscoveryFinished()
            }
        }
    }

    override fun stopDiscovery() {
        stopRequested = true
    }

    companion object {
        const val DISCOVERY_PORT = 9102

        const val ADDRESS_PROPERTY = "printer.discovery.address"

        const val REQUEST = "PRINTER-DISCOVERY\n"

        private const val FIRST_FOUND = "FirstFoundDevice__DefinedByStar"

        /**
         * The NIC information of the printer whose IP or MAC address is `identifier`, or of the
         * first printer that answers for "FirstFoundDevice__DefinedByStar". Waits up to `timeout`
         * ms, then throws StarIO10NotFoundException.
         */
        fun find(identifier: String, timeout: Int): StarNicInformation {
            val wanted = InterfaceNames.normalize(identifier)
            var found: StarNicInformation? = null

            search(timeout, { false }) { nic ->
                val matches = identifier == FIRST_FOUND
                        || nic.ipAddress == identifier
                        || (nic.macAddress != null && InterfaceNames.normalize(nic.macAddress) == wanted)
                if (matches) {
                    found = nic
                }
                matches
            }

            return found ?: run {
                val error = StarIO10NotFoundException("Device not found.")

                Logger.createEntry(this).log {
                    Logger.formatError(error)
                }

                throw error
            }
        }

        /**
         * Sends the request and hands each newly answering printer to `onFound` until `timeout` ms
         * pass, `stop` says so or `onFound` returns true.
         */
        private fun search(timeout: Int, stop: () -> Boolean, onFound: (StarNicInformation) -> Boolean) {
            val addresses = System.getProperty(ADDRESS_PROPERTY, "255.255.255.255")
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val request = REQUEST.toByteArray(Charsets.US_ASCII)
            val seen = mutableSetOf<String>()
            val start = System.currentTimeMillis()
            var lastSent = 0L

            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = 50

                val buffer = ByteArray(2048)

                while (!stop() && System.currentTimeMillis() - start < timeout) {
                    if (System.currentTimeMillis() - lastSent >= 1000) {
                        lastSent = System.currentTimeMillis()
                        for (address in addresses) {
                            try {
                                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(address), DISCOVERY_PORT))
                            } catch (e: Exception) {
                                // An unreachable address finds nothing; the others still count.
                            }
                        }
                    }

                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }

                    val nic = parseReply(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    if (nic.ipAddress == null) {
                        nic.ipAddress = packet.address.hostAddress
                    }

                    val key = nic.macAddress ?: nic.ipAddress ?: ""
                    if (!seen.add(key)) {
                        continue
                    }

                    if (onFound(nic)) {
                        break
                    }
                }
            }
        }

        private fun parseReply(text: String): StarNicInformation {
            val nic = StarNicInformation()

            for (line in text.lines()) {
                val key = line.substringBefore('=', "").trim()
                val value = line.substringAfter('=', "").trim()

                when (key) {
                    "ipAddress" -> nic.ipAddress = value
                    "macAddress" -> nic.macAddress = InterfaceNames.normalize(value)
                    "deviceModel" -> nic.deviceModel = value
                    "name" -> nic.name = value
                    "hostName" -> nic.hostName = value
                    "subnetMask" -> nic.subnetMask = value
                    "gateway" -> nic.gateway = value
                    "firmwareVersionMain" -> nic.firmwareVersionMain = value
                    "productSerialNumber" -> nic.productSerialNumber = value
                }
            }

            return nic
        }
    }
}
