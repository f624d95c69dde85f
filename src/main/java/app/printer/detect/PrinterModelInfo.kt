/*
 * Holds a fixed table that maps each StarPrinterModel to its emulation, display names, capability
 * flags and regex patterns, and resolves a model from a name, firmware name, device model or
 * product name string. The companion's models map is the only data source. ModelLookup scans it in
 * declaration order and returns the key of the first row whose field matches, or
 * StarPrinterModel.Unknown when no row does. NicDetector and UsbDetector reach it through the
 * shared lookup instance and hand the result to EmulationMapper.
 */
package app.printer.detect

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel

/**
 * One row of the model table. The pattern fields are regular expressions tested with
 * String.matches, which must cover the whole input, so a pattern without a trailing .* accepts
 * only exact text: "^Star TSP1[0-9]{2}" matches "Star TSP143" but not "Star TSP143IIIU". A null
 * deviceModelPattern or productNamePattern means the row can never be found by that kind of
 * lookup, while firmwareNamePattern is required and so every row can be reached by firmware name.
 */
internal class PrinterModelInfo(
    val emulation: StarPrinterEmulation,

    val name: String,
    val starXpandCommandParserModelName: String,

    // Regex
    val firmwareNamePattern: String,
    val deviceModelPattern: String? = null,
    // Accepted but not stored
    code: Int? = null,

    // Regex
    val productNamePattern: String? = null,

    val isStarLine: Boolean = false,
    val isStarPrnt: Boolean = false,
    val supportsInputDevice: Boolean = false,
    val supportsDisplay: Boolean = false,
) {
    /**
     * Initialises lookup before models, which works because ModelLookup only reads models when one
     * of its methods is called, not while it is constructed.
     */
    companion object {
        /**
         * ModelLookup keeps no state of its own, so this one instance can serve every caller.
         */
        val lookup: ModelLookup = ModelLookup()

        /**
         * Built with mapOf, whose iteration order is the order written here. Every lookup walks
         * this order and stops at the first match, so a new row whose pattern also matches inputs
         * meant for an earlier row would never be returned. Each key must appear once, since a
         * repeated key in mapOf keeps only the last value. TSP100IIIBI has both deviceModelPattern
         * and productNamePattern null, so it is reachable only through modelFromName or
         * modelFromFirmwareName.
         */
        val models: Map<StarPrinterModel, PrinterModelInfo> = mapOf(
            StarPrinterModel.TSP650II to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarLine,
                name = "TSP650II",
                starXpandCommandParserModelName = "TSP650II",
                firmwareNamePattern = "^TSP650II.*",
                deviceModelPattern = "^TSP65[0-9] \\(STR_T-001\\)$",
                code = 1,
                productNamePattern = "^TSP65[0-9] \\(STR.*\\).*",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP700II to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarLine,
                name = "TSP700II",
                starXpandCommandParserModelName = "TSP700II",
                firmwareNamePattern = "^TSP700II.*",
                deviceModelPattern = "^TSP7[0-9]{2}II \\(STR_T-001\\)$",
                code = 1,
                productNamePattern = "^TSP7[0-9]{2}II \\(STR.*\\).*",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP800II to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarLine,
                name = "TSP800II",
                starXpandCommandParserModelName = "TSP800II",
                firmwareNamePattern = "^TSP800II.*",
                deviceModelPattern = "^TSP8[0-9]{2}II \\(STR_T-001\\)$",
                code = 1,
                productNamePattern = "^TSP8[0-9]{2}II \\(STR.*\\).*",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.FVP10 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarLine,
                name = "FVP10",
                starXpandCommandParserModelName = "FVP10",
                firmwareNamePattern = "^FVP10.*",
                deviceModelPattern = "^FVP10 \\(STR_T-001\\)$",
                code = 9,
                productNamePattern = "^Star FVP10",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100U to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100U",
                starXpandCommandParserModelName = "TSP100U",
                firmwareNamePattern = "^TSP100U.*",
                deviceModelPattern = null,
                code = 3,
                productNamePattern = "^Star TSP1[0-9]{2}",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100GT to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100GT",
                starXpandCommandParserModelName = "TSP100GT",
                firmwareNamePattern = "^TSP100GT.*",
                deviceModelPattern = null,
                code = 5,
                productNamePattern = "^Star TSP1[0-9]{2}GT",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100ECO to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100ECO",
                starXpandCommandParserModelName = "TSP100ECO",
                firmwareNamePattern = "^TSP100ECO.*",
                deviceModelPattern = null,
                code = 3,
                productNamePattern = "^Star TSP1[0-9]{2}ECO",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100LAN to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100LAN",
                starXpandCommandParserModelName = "TSP100LAN",
                firmwareNamePattern = "^TSP100LAN.*",
                deviceModelPattern = "^TSP1[0-9]{2} \\(STR_T-001\\)$",
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100IIIW to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100IIIW",
                starXpandCommandParserModelName = "TSP100IIIW",
                firmwareNamePattern = "^TSP100IIIW.*",
                deviceModelPattern = "^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$",
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100IIILAN to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100IIILAN",
                starXpandCommandParserModelName = "TSP100IIILAN",
                firmwareNamePattern = "^TSP100IIILAN.*",
                deviceModelPattern = "^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$",
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100IIIBI to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100IIIBI",
                starXpandCommandParserModelName = "TSP100IIIBI",
                firmwareNamePattern = "^TSP100IIIB.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP100IIIU to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarGraphic,
                name = "TSP100IIIU",
                starXpandCommandParserModelName = "TSP100IIIU",
                firmwareNamePattern = "^TSP100IIIU.*",
                deviceModelPattern = null,
                code = 3,
                productNamePattern = "^Star TSP1[0-9]{2}IIIU",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = true,
            ),
            StarPrinterModel.TSP100IV to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "TSP100IV",
                starXpandCommandParserModelName = "TSP100IV",
                firmwareNamePattern = "^TSP100IV.*",
                deviceModelPattern = null,
                code = 3,
                productNamePattern = "^Star TSP1[0-9]{2}IV.*",
                isStarLine = false,
                isStarPrnt = true,
                supportsInputDevice = true,
                supportsDisplay = true,
            ),
            StarPrinterModel.mPOP to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "POP10",
                starXpandCommandParserModelName = "mPOP",
                firmwareNamePattern = "^POP10.*",
                deviceModelPattern = null,
                code = 23,
                productNamePattern = "^mPOP",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = true,
                supportsDisplay = true,
            ),
            StarPrinterModel.mC_Print2 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "mC-Print2",
                starXpandCommandParserModelName = "mC_Print2",
                firmwareNamePattern = "^mC-Print2.*",
                deviceModelPattern = "^MCP2[0-9] \\(STR-001\\)$",
                code = 73,
                productNamePattern = "^mC-Print2.*",
                isStarLine = false,
                isStarPrnt = true,
                supportsInputDevice = true,
                supportsDisplay = true,
            ),
            StarPrinterModel.mC_Print3 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "mC-Print3",
                starXpandCommandParserModelName = "mC_Print3",
                firmwareNamePattern = "^mC-Print3.*",
                deviceModelPattern = "^MCP3[0-9] \\(STR-001\\)$",
                code = 71,
                productNamePattern = "^mC-Print3.*",
                isStarLine = false,
                isStarPrnt = true,
                supportsInputDevice = true,
                supportsDisplay = true,
            ),
            StarPrinterModel.SM_S210i to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-S210i",
                starXpandCommandParserModelName = "SM_S210i",
                firmwareNamePattern = "^SM-S21[0-9]I.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SM_S230i to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-S230i",
                starXpandCommandParserModelName = "SM_S230i",
                firmwareNamePattern = "^SM-S23[0-9]I.*",
                deviceModelPattern = null,
                code = 67,
                productNamePattern = "^Star SM-S23[0-9]i.*",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SM_T300 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-T300",
                starXpandCommandParserModelName = "SM_T300",
                firmwareNamePattern = "^SM-T3[0-9]{2}Ver.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SM_T300i to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-T300i",
                starXpandCommandParserModelName = "SM_T300i",
                firmwareNamePattern = "^SM-T3[0-9]{2}I.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SM_T400i to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-T400i",
                starXpandCommandParserModelName = "SM_T400i",
                firmwareNamePattern = "^SM-T4[0-9]{2}I.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SM_L200 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-L200",
                starXpandCommandParserModelName = "SM_L200",
                firmwareNamePattern = "^SM-L2[0-9]{2}.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SM_L300 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SM-L300",
                starXpandCommandParserModelName = "SM_L300",
                firmwareNamePattern = "^SM-L3[0-9]{2}.*",
                deviceModelPattern = null,
                code = null,
                productNamePattern = null,
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.BSC10 to PrinterModelInfo(
                emulation = StarPrinterEmulation.EscPos,
                name = "BSC10",
                starXpandCommandParserModelName = "BSC10",
                firmwareNamePattern = "^BSC10.*",
                deviceModelPattern = "^BSC10 \\(ESP-001\\)$",
                code = 11,
                productNamePattern = "^Star BSC10.*",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TSP043 to PrinterModelInfo(
                emulation = StarPrinterEmulation.EscPos,
                name = "TSP043",
                starXpandCommandParserModelName = "TSP043",
                firmwareNamePattern = "^TSP043.*",
                deviceModelPattern = "^TSP043 \\(ESP-001\\)$",
                code = 11,
                productNamePattern = "^Star TSP043.*",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SP700 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarDot,
                name = "SP700",
                starXpandCommandParserModelName = "SP700",
                firmwareNamePattern = "^S7.*",
                deviceModelPattern = "^SP7[0-9]{2} \\(STR-001\\)$",
                code = 1,
                productNamePattern = "^SP7[0-9]{2}.*",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.TUP500 to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarLine,
                name = "TUP500",
                starXpandCommandParserModelName = "TUP500",
                firmwareNamePattern = "^TUP500.*",
                deviceModelPattern = "^TUP5[0-9]{2} \\(STR_T-001\\)$",
                code = 1,
                productNamePattern = "^TUP5[0-9]{2} \\(STR_T-001\\)$",
                isStarLine = true,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SK1_2xx to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SK1-2xx",
                starXpandCommandParserModelName = "SK1_2XX",
                firmwareNamePattern = "^SK1-2[0-9]{2}.*",
                deviceModelPattern = null,
                code = 75,
                productNamePattern = "^SK1-2[0-9]{2}.*",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
            StarPrinterModel.SK1_3xx to PrinterModelInfo(
                emulation = StarPrinterEmulation.StarPRNT,
                name = "SK1-3xx",
                starXpandCommandParserModelName = "SK1_3XX",
                firmwareNamePattern = "^SK1-3[0-9]{2}.*",
                deviceModelPattern = null,
                code = 77,
                productNamePattern = "^SK1-3[0-9]{2}.*",
                isStarLine = false,
                isStarPrnt = false,
                supportsInputDevice = false,
                supportsDisplay = false,
            ),
        )
    }

    /**
     * Four linear scans over models, each returning the key of the first matching row or
     * StarPrinterModel.Unknown. None throws on unmatched input. A malformed pattern string in the
     * table would throw from toRegex only when a scan reaches that row, not when the table is
     * built.
     */
    internal class ModelLookup internal constructor() {
        /**
         * Compares with the row's name field using exact, case-sensitive equality, not the enum
         * constant's name. For example "mC-Print2" gives mC_Print2 and "POP10" gives mPOP, while
         * "mPOP" equals no name and yields Unknown.
         */
        fun modelFromName(name: String): StarPrinterModel {
            // Unknown is returned when the loop ends without a break, which includes an empty
            // string, since no row has an empty name.
            var model = StarPrinterModel.Unknown
            // Walks rows in declaration order. Every name in the table is distinct, so at most one
            // row can match here.
            for ((printerModel, modelInfo) in models.entries) {
                if (modelInfo.name == name) {
                    // Keeps the map key, the StarPrinterModel, not the PrinterModelInfo row.
                    model = printerModel
                    break
                }
            }

            return model
        }

        /**
         * Tests firmwareName against each row's firmwareNamePattern. Example: "TSP100IIILAN" fails
         * the earlier patterns such as "^TSP100U.*", "^TSP100LAN.*" (the eighth character is I,
         * not L) and "^TSP100IIIW.*", then matches "^TSP100IIILAN.*", giving TSP100IIILAN.
         */
        fun modelFromFirmwareName(firmwareName: String): StarPrinterModel {
            var model = StarPrinterModel.Unknown
            for ((printerModel, modelInfo) in models.entries) {
                // firmwareNamePattern is non-nullable, unlike the other two pattern fields, so no
                // null check is needed before compiling it.
                val pattern = modelInfo.firmwareNamePattern
                // Because matches needs the whole string to match, the trailing .* on these
                // patterns is what lets further firmware text follow the model prefix. Every
                // pattern needs at least a few leading characters, so an empty firmwareName
                // matches none and returns Unknown.
                if (firmwareName.matches(pattern.toRegex())) {
                    model = printerModel
                    break
                }
            }

            return model
        }

        /**
         * A null deviceModel skips the scan and returns Unknown. Example: "TSP143 (STR_T-001)"
         * matches the TSP100LAN pattern "^TSP1[0-9]{2} \\(STR_T-001\\)$", while "TSP143IIILAN
         * (STR_T-001)" fails it because a space must follow the three digits, and instead matches
         * TSP100IIILAN.
         */
        fun modelFromDeviceModel(deviceModel: String?): StarPrinterModel {
            var model = StarPrinterModel.Unknown
            if (deviceModel != null) {
                for ((printerModel, modelInfo) in models.entries) {
                    // Rows with a null deviceModelPattern, such as TSP100U, TSP100IV or SM-T300,
                    // are skipped and can never be the result of this lookup.
                    val pattern = modelInfo.deviceModelPattern
                    // The \\( and \\) in these Kotlin strings become escaped, literal parentheses
                    // in the regex, so the bracketed suffix, such as STR_T-001, STR-001 or
                    // ESP-001, must appear exactly. The ^ and $ anchors add nothing beyond what
                    // matches already requires.
                    if (pattern != null && deviceModel.matches(pattern.toRegex())) {
                        model = printerModel

                        // Stops at the first hit, so the earliest matching row in declaration
                        // order wins.
                        break
                    }
                }
            }

            return model
        }

        /**
         * The same scan as modelFromDeviceModel, but over productNamePattern, with null input
         * giving Unknown. UsbDetector passes the USB product name here. Many of these patterns
         * lack a trailing .*, so under full-string matching "Star TSP143" gives TSP100U, "Star
         * TSP143GT" fails TSP100U and gives TSP100GT, and "Star TSP143 X" matches none of the
         * TSP100 rows and returns Unknown.
         */
        fun modelFromProductName(productName: String?): StarPrinterModel {
            var model = StarPrinterModel.Unknown
            if (productName != null) {
                for ((printerModel, modelInfo) in models.entries) {
                    // A null productNamePattern, as on TSP100LAN and the SM-T300, SM-T300i and
                    // SM-T400i rows, excludes that model from this lookup.
                    val pattern = modelInfo.productNamePattern
                    // TUP500 uses the same pattern here as for its device model, so its product
                    // name must be exactly of the form "TUP5xx (STR_T-001)" with two digits in
                    // place of xx.
                    if (pattern != null && productName.matches(pattern.toRegex())) {
                        model = printerModel

                        // As in the other scans, the first matching row in declaration order is
                        // kept.
                        break
                    }
                }
            }

            return model
        }
    }
}
