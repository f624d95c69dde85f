package com.starmicronics.stario10

/**
 * Interface through which a printer is reached.
 */
enum class InterfaceType {
    Unknown,
    Lan,
    Bluetooth,
    Usb
}
