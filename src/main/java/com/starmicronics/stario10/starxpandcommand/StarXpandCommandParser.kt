/*
 * Turns a command string into printer bytes by passing it, with the emulation and model as text,
 * to a native parser.
 */
package com.starmicronics.stario10.starxpandcommand

import app.printer.mapping.EmulationMapper
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

class StarXpandCommandParser(
    emulation: StarPrinterEmulation,
    model: StarPrinterModel,
) {

    private val emulationStr = when (emulation) {
        StarPrinterEmulation.StarLine -> "StarLine"
        StarPrinterEmulation.StarDot -> "StarDot"
        StarPrinterEmulation.StarGraphic -> "StarGraphic"
        StarPrinterEmulation.StarPRNT -> "StarPRNT"
        StarPrinterEmulation.EscPos -> "EscPos"
        StarPrinterEmulation.EscPosMobile -> "EscPosMobile"
        // Unknown is passed on as an empty string.
        StarPrinterEmulation.Unknown -> ""
    }

    /**
     * A model the mapper gives no name for is also sent as an empty string.
     */
    private val modelStr: String = EmulationMapper.modelName(model) ?: ""

    private external fun parseFromJni(command: String, emulation: String, model: String): ByteArray

    fun parse(command: String): List<Byte> {
        // The library must be loaded before the native call can bind; repeat loads on later calls
        // are ignored by the JVM.
        System.loadLibrary("StarXpandCommandParser")
        return parseFromJni(command, emulationStr, modelStr).toList()
    }
}
