package app.printer.connection

import android.util.Range
import app.util.ByteQueue
import com.starmicronics.stario10.log.Logger

/**
 * A port whose read loop hands what arrives to onDataReceived; reads, peeks and ranges are served
 * from that buffer.
 */
abstract class BufferedPort(identifier: String) : BasePort(identifier) {
    // Received data, consumed by advancing readCount or by readRange
    val receiveBuffer = ByteQueue<Byte>()

    override fun readSync(size: Int): List<Byte> {
        val readData = receiveBuffer.peek(size)

        // Unlike peek, read advances the consumed count.
        receiveBuffer.readCount += readData.size

        return readData
    }

    // Drops the reply Transceiver parsed, so a stale reply is not parsed or read again.
    override fun readRangeSync(range: Range<Int>): List<Byte> {
        return receiveBuffer.takeRange(range)
    }

    override fun readAvailableSync(size: Int): List<Byte> {
        return receiveBuffer.peek(size)
    }

    fun onDataReceived(data: ByteArray) {
        receiveBuffer.add(data.toList())

        Logger.createEntry(this).log {
            Logger.formatReceived(data.toList())
        }
    }
}
