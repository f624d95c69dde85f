/*
 * Works out a printer's model and emulation over a Bluetooth port by sending probe commands and
 * sorting the raw replies. detect first runs awaitConfirmation. If that returns true,
 * readModelInfo reads the model name directly; otherwise probeModel infers the emulation from the
 * length and bits of the status reply, then reads the name. Each step starts its own stopwatch and
 * passes what is left of the caller's timeout to every write, read and transaction. The result is
 * stored through the base setters only once detection returns without throwing.
 */
package app.printer.detect

import app.command.EmulationProbeCommands
import app.command.PrintCommands
import app.printer.command.ModelProbeCommands
import app.printer.connection.BluetoothPort
import app.printer.connection.PrinterConnection
import app.printer.mapping.EmulationMapper
import app.printer.parser.ChunkValidator
import app.printer.parser.EscPosParser
import app.printer.parser.FrameChecker
import app.printer.parser.FrameValidator
import app.printer.parser.ModelNameParser
import app.printer.parser.ResponseCodes
import app.printer.parser.ResponseParser
import app.printer.session.ParseCode
import app.util.BitMask
import app.util.Stopwatch
import app.util.Transceiver
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.log.Logger

class ModelDetector(private val port: BluetoothPort) : PrinterDetectorBase(port) {
    override fun getPort(): PrinterConnection = port
    override suspend fun detect(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        // Time spent confirming is taken from the budget; with timeout 5000 and 1200 ms elapsed,
        // the chosen reader gets 3800 ms.
        val result = if (awaitConfirmation(port, timeout)) {
            readModelInfo(port, timeout - stopwatch.elapsedMillis.toInt())
        } else {
            probeModel(port, timeout - stopwatch.elapsedMillis.toInt())
        }
        setModel(result.first)
        setEmulation(result.second)
    }

    // Identifies the emulation from the status reply, then reads the model name.
    suspend fun probeModel(
        connection: PrinterConnection,
        timeout: Int
    ): Pair<StarPrinterModel, StarPrinterEmulation> {
        val stopwatch = Stopwatch()
        stopwatch.start()
        connection.flush().await()
        val commands = ArrayList<Byte>()
        commands.addAll(ModelProbeCommands.probeCommands().toList())
        commands.addAll(PrintCommands.command(0x03).toList())
        commands.addAll(PrintCommands.command(0x02).toList())
        commands.addAll(ModelProbeCommands.extraCommands().toList())
        connection.writeBlock(commands, timeout).await()
        val status = ArrayList<Byte>()
        var chunk = connection.readBlockAt(1, timeout - stopwatch.elapsedMillis.toInt()).await()
        var emulation: StarPrinterEmulation
        // Chunks pile up in status until its length decides the emulation: exactly two bytes that
        // both carry the MOBILE_STATUS bits mean EscPosMobile, and exactly three bytes mean
        // EscPos. Two bytes without those bits just wait for a third.
        while (true) {
            status.addAll(chunk)
            if (status.size == 2 &&
                BitMask(status[0].toInt() and 0xFF).contains(BitMask.MOBILE_STATUS) &&
                BitMask(status[1].toInt() and 0xFF).contains(BitMask.MOBILE_STATUS)
            ) {
                emulation = StarPrinterEmulation.EscPosMobile
                break
            }
            if (status.size == 3) {
                emulation = StarPrinterEmulation.EscPos
                break
            }
            // A reply that never fits either length keeps reading until elapsed time passes the
            // budget; the error is then logged and thrown.
            if (timeout < stopwatch.elapsedMillis) {
                val exception = StarIO10CommunicationException("Request timed out.")
                Logger.createEntry(
                    this
                ).log { Logger.formatError(exception) }
                throw exception
            }
            chunk =
                connection.readBlockAt(1, timeout - stopwatch.elapsedMillis.toInt()).await()
        }
        // The emulation decides which parser Transceiver.transact fills, and a null modelName
        // afterwards ends in IllegalStateException.
        val parser: ResponseParser = when (emulation) {
            StarPrinterEmulation.EscPosMobile -> ModelNameParser()
            StarPrinterEmulation.EscPos -> EscPosParser()
            else -> throw IllegalStateException("Unexpected emulation.")
        }
        Transceiver.transact(connection, parser, timeout - stopwatch.elapsedMillis.toInt())
        val modelName = parser.modelName
            ?: throw IllegalStateException("Parse is not succeeded.")
        val model = PrinterModelInfo.lookup.modelFromName(modelName)
        return Pair(model, emulation)
    }

    /**
     * Gets the model from one ModelNameParser transaction and derives the emulation from that
     * model through EmulationMapper, not from status bytes.
     */
    suspend fun readModelInfo(
        connection: PrinterConnection,
        timeout: Int
    ): Pair<StarPrinterModel, StarPrinterEmulation> {
        val parser = ModelNameParser()
        Transceiver.transact(connection, parser, timeout)
        val modelName = parser.modelName
            ?: throw IllegalStateException("Parse is not succeeded.")
        val model = PrinterModelInfo.lookup.modelFromName(modelName)
        val emulation = EmulationMapper.toEmulation(model)
        return Pair(model, emulation)
    }

    // Returns true after two complete replies, false when the printer rejects the probe.
    suspend fun awaitConfirmation(connection: PrinterConnection, timeout: Int): Boolean {
        val stopwatch = Stopwatch()
        stopwatch.start()
        connection.flush().await()
        val frameChecker = FrameChecker()
        val chunkValidator = ChunkValidator()
        val frameValidator = FrameValidator()
        val commands = ArrayList<Byte>()
        // The status request goes out twice, to match the two replies the loop below counts.
        commands.addAll(EmulationProbeCommands.statusRequest().toList())
        commands.addAll(EmulationProbeCommands.statusRequest().toList())
        commands.addAll(ModelProbeCommands.extraCommands().toList())
        connection.writeBlock(commands, timeout - stopwatch.elapsedMillis.toInt()).await()
        val status = ArrayList<Byte>()
        var escPosCount = 0
        var escPosSkipCount = 0
        var chunk = connection.readBlockAt(1, timeout - stopwatch.elapsedMillis.toInt()).await()
        while (true) {
            // After the first full frame, each chunk is first checked on its own with
            // chunkValidator. Two accepted chunks confirm, just as two frames do, and a rejected
            // chunk falls through to frame assembly.
            if (escPosCount >= 1 && chunkValidator.parse(chunk, chunk.size).code == ParseCode.Success) {
                escPosSkipCount += 1
                if (escPosSkipCount == 2) return true
            } else {
                status.addAll(chunk)
                // frameChecker parses the whole buffer, so one frame may span several chunks.
                // Success clears the buffer for the next frame, and Incomplete keeps it.
                when (frameChecker.parse(status, status.size).code) {
                    ParseCode.Success -> {
                        escPosCount += 1
                        if (escPosCount == 2) return true
                        status.clear()
                    }
                    ParseCode.Incomplete -> Unit
                    else -> {
                        // The printer counts as rejecting the probe when the current chunk alone
                        // passes frameValidator or its first byte is recoverable per
                        // ResponseCodes; otherwise reading goes on until the budget runs out.
                        status.clear()
                        if (frameValidator.parse(chunk, chunk.size)
                                .code == ParseCode.Success || ResponseCodes.isRecoverable(chunk[0])
                        ) {
                            return false
                        }
                        if (timeout < stopwatch.elapsedMillis) {
                            val exception = StarIO10CommunicationException("Request timed out.")
                            Logger.createEntry(
                                this
                            ).log { Logger.formatError(exception) }
                            throw exception
                        }
                    }
                }
            }
            chunk =
                connection.readBlockAt(1, timeout - stopwatch.elapsedMillis.toInt()).await()
        }
    }
}
