/*
 * Sends a command frame to a printer-side object and polls for its reply, accepting either a
 * PrinterController or a PrinterConnection behind an untyped parameter. The generic transact
 * writes the frame bytes, then repeatedly reads up to 0xffff bytes and passes each batch to
 * frame.parse until it reports Success or Failure or the timeout passes. writeBytes, readBytes and
 * isOpen choose their behaviour from the runtime type, so the typed transact overloads all run the
 * same loop. Any other object type writes nothing and reads as closed, so transact fails with
 * "Open failed." for it.
 */
package app.util

import android.util.Range
import app.emulation.PrinterController
import app.printer.connection.PrinterConnection
import app.printer.session.CommandFrame
import app.printer.session.ParseCode
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.delay

class Transceiver {
    companion object {
        suspend fun transact(
            deviceObj: Any,
            frame: CommandFrame,
            timeoutMs: Int
        ) {
            val sw = Stopwatch()
            sw.start()
            val cmdBytes = frame.toBytes()
            // The stopwatch has only just started, so nearly the whole timeoutMs budget goes to
            // the write.
            writeBytes(deviceObj, cmdBytes, timeoutMs - sw.elapsedMillis.toInt())
            // Checked right after the write so a closed or unsupported device fails before any
            // polling; writeBytes ignores unknown types, and isOpen then returns false for them.
            if (!isOpen(deviceObj)) {
                val e =
                    StarIO10CommunicationException("Open failed.")
                Logger.createEntry(this).log { Logger.formatError(e) }
                throw e
            }
            var readBytes = readBytes(deviceObj, 0xffff)
            // Poll the deviceObj until the frame parses, fails, or the timeout elapses
            while (true) {
                if (readBytes.isNotEmpty()) {
                    // Each pass parses only the latest batch, since readBytes is reassigned each
                    // time rather than appended to.
                    val response = frame.parse(readBytes, readBytes.size)
                    if (response.code == ParseCode.Success) {
                        // On success the matched range is read from the device through the Range
                        // overload, and the bytes it returns are not used.
                        readBytes(deviceObj, response.range)
                        return
                    }
                    if (response.code == ParseCode.Failure) {
                        val e =
                            StarIO10BadResponseException("Bad response from deviceObj.")
                        Logger.createEntry(this).log { Logger.formatError(e) }
                        throw e
                    }
                }
                // The comparison is strict: with timeoutMs 1000, an elapsed time of exactly 1000
                // ms still allows one more poll.
                if (timeoutMs < sw.elapsedMillis) {
                    val e =
                        StarIO10CommunicationException("Request timed out.")
                    Logger.createEntry(this).log { Logger.formatError(e) }
                    throw e
                }
                // Waits 10 ms between polls, then checks the connection again before the next
                // read.
                delay(10)
                if (!isOpen(deviceObj)) {
                    val e =
                        StarIO10CommunicationException("Open failed.")
                    Logger.createEntry(this).log { Logger.formatError(e) }
                    throw e
                }
                readBytes = readBytes(deviceObj, 0xffff)
            }
        }


        suspend fun transact(
            deviceObj: PrinterConnection,
            frame: CommandFrame,
            timeoutMs: Int
        ) = transact(deviceObj as Any, frame, timeoutMs)


        suspend fun transact(
            deviceObj: PrinterController,
            frame: CommandFrame,
            timeoutMs: Int
        ) = transact(deviceObj as Any, frame, timeoutMs)

        suspend fun writeBytes(
            deviceObj: Any,
            bytes: List<Byte>,
            timeoutMs: Int
        ) {
            when (deviceObj) {
                is PrinterController -> deviceObj.writeBlock(bytes, timeoutMs).await()
                is PrinterConnection -> deviceObj.writeBlock(bytes, timeoutMs).await()
            }
        }

        /**
         * Unsupported deviceObj types give an empty list.
         */
        suspend fun readBytes(deviceObj: Any, range: Range<Int>): List<Byte> {
            return when (deviceObj) {
                is PrinterController -> deviceObj.readRange(range).await()
                is PrinterConnection -> deviceObj.readRange(range).await()
                else -> listOf()
            }
        }

        suspend fun readBytes(deviceObj: Any, maxLength: Int): List<Byte> {
            return when (deviceObj) {
                is PrinterController -> deviceObj.readBlock(maxLength).await()
                is PrinterConnection -> deviceObj.readBlock(maxLength).await()
                else -> return listOf()
            }
        }

        fun isOpen(deviceObj: Any): Boolean {
            return when (deviceObj) {
                is PrinterController -> deviceObj.isConnected()
                is PrinterConnection -> deviceObj.isOpen()
                else -> false
            }
        }
    }
}
