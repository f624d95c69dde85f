package com.starmicronics.stario10

/**
 * Detail code carried by some exceptions.
 */
enum class StarIO10ErrorCode {
    DeviceHasError,
    PrinterHoldingPaper,
    PrintingTimeout,
    NetworkUnavailable,
    UsbUnavailable
}
