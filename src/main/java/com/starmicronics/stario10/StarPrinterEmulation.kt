package com.starmicronics.stario10

/**
 * Printer emulation. StarPrinter picks the print control by ordinal, so the order is fixed.
 */
enum class StarPrinterEmulation {
    StarLine,
    StarDot,
    StarGraphic,
    StarPRNT,
    EscPos,
    EscPosMobile,
    Unknown
}
