// Stand-in for a LAN printer's network side: serves a StandInPrinter over loopback TCP (data on
// 9100, status on 9101) and answers the project's UDP discovery request (see
// app.printer.discovery.Discovery) with the printer's NIC information.
package stubs.printer

import app.printer.discovery.Discovery
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Serves `printer` on `bindAddress`. start() binds and returns at once; every thread is a daemon,
 * and close() returns once they have ended and let go of the ports.
 */
class LanPrinterServer(
    val printer: StandInPrinter,
    val bindAddress: String = "127.0.0.1",
    val dataPort: Int = 9100,
    val statusPort: Int = 9101,
    val discoveryPort: Int = Discovery.DISCOVERY_PORT,
) : Closeable {
    @Volatile
    private var closed = false

    private val servers = mutableListOf<ServerSocket>()
    private var udp: DatagramSocket? = null
    private val clients = mutableListOf<Socket>()
    private val threads = CopyOnWriteArrayList<Thread>()

    fun start(): LanPrinterServer {
        val address = InetAddress.getByName(bindAddress)

        listen(address, dataPort, StandInPrinter.Channel.Data)
        listen(address, statusPort, StandInPrinter.Channel.Status)

        val socket = DatagramSocket(null)
        socket.reuseAddress = true
        socket.soTimeout = 100
        socket.bind(InetSocketAddress(address, discoveryPort))
        udp = socket

        threads += thread(isDaemon = true, name = "LanPrinterServer-discovery") {
            val buffer = ByteArray(512)

            while (!closed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: Exception) {
                    break
                }

                val text = String(packet.data, packet.offset, packet.length, Charsets.US_ASCII)
                if (text != Discovery.REQUEST || !printer.answering) {
                    continue
                }

                val reply = nicReply().toByteArray(Charsets.UTF_8)
                try {
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                } catch (e: Exception) {
                    // The asker is gone; nothing to do.
                }
            }
        }

        return this
    }

    /** The discovery reply: one "key=value" line per known field. */
    fun nicReply(): String {
        val ipAddress: String? = printer.ipAddress
        val macAddress: String? = printer.macAddress
        val deviceModel: String? = printer.deviceModel
        val modelName: String? = printer.modelName

        val lines = mutableListOf<String>()
        if (!ipAddress.isNullOrEmpty()) lines.add("ipAddress=$ipAddress")
        if (!macAddress.isNullOrEmpty()) lines.add("macAddress=$macAddress")
        if (!deviceModel.isNullOrEmpty()) lines.add("deviceModel=$deviceModel")
        if (!modelName.isNullOrEmpty()) lines.add("name=$modelName")

        return lines.joinToString("\n", postfix = "\n")
    }

    override fun close() {
        closed = true

        synchronized(servers) {
            servers.forEach { runCatching { it.close() } }
            clients.forEach { runCatching { it.close() } }
            servers.clear()
            clients.clear()
        }

        runCatching { udp?.close() }

        // A socket a thread still waits on is let go only when that thread leaves it.
        threads.forEach { it.join(1000) }
    }

    private fun listen(address: InetAddress, port: Int, channel: StandInPrinter.Channel) {
        val server = ServerSocket()
        server.reuseAddress = true
        server.soTimeout = 100
        server.bind(InetSocketAddress(address, port))

        synchronized(servers) { servers.add(server) }

        threads += thread(isDaemon = true, name = "LanPrinterServer-$port") {
            while (!closed) {
                val client = try {
                    server.accept()
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: Exception) {
                    break
                }

                synchronized(servers) { clients.add(client) }

                threads += thread(isDaemon = true, name = "LanPrinterServer-$port-client") {
                    serve(client, channel)
                }
            }
        }
    }

    // Passes what the client sends to the printer and sends back what the printer has to say,
    // polling every 10 ms, until the client or the server closes.
    private fun serve(client: Socket, channel: StandInPrinter.Channel) {
        client.use {
            client.soTimeout = 10
            client.tcpNoDelay = true

            val input = client.getInputStream()
            val output = client.getOutputStream()
            val buffer = ByteArray(4096)
            var inputOpen = true

            while (!closed) {
                if (inputOpen) {
                    try {
                        val size = input.read(buffer)
                        if (size < 0) {
                            inputOpen = false
                        } else if (size > 0) {
                            printer.receive(channel, buffer.copyOf(size))
                        }
                    } catch (e: SocketTimeoutException) {
                        // Nothing arrived in this round.
                    } catch (e: Exception) {
                        break
                    }
                }

                try {
                    val outgoing = printer.takeOutgoing(channel)
                    if (outgoing.isNotEmpty()) {
                        output.write(outgoing)
                        output.flush()
                    }
                } catch (e: Exception) {
                    break
                }

                // After the client has shut its side, whatever was left has now been sent.
                if (!inputOpen) {
                    break
                }
            }
        }

        synchronized(servers) { clients.remove(client) }
    }
}
