package app.printer.mapping

import app.printer.detect.PrinterModelInfo
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

/**
 * Model to emulation and to the command parser's model name, from PrinterModelInfo. A model
 * without an entry gives Unknown and null.
 */
object EmulationMapper {
    fun toEmulation(model: StarPrinterModel): StarPrinterEmulation =
        PrinterModelInfo.models[model]?.emulation ?: StarPrinterEmulation.Unknown

    fun modelName(model: StarPrinterModel): String? =
        PrinterModelInfo.models[model]?.starXpandCommandParserModelName
}
